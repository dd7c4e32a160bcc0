/*
 * An immutable holder for one image file location, kept exactly as the creating query read it.
 */
package exhibition;

/**
 * An image of an exhibition: the location of the downloaded image file (image_data.image_location).
 */
public class ExhibitionImage {
	private String imageLocation;

	public ExhibitionImage(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	public String getImageLocation() {
		return imageLocation;
	}
}
