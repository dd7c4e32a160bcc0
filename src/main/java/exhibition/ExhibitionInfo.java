/*
 * A value object for one exhibition. Only the image list can change after construction, and
 * ExhibitionQueries fills it in place after the row is read.
 */
package exhibition;

import java.util.ArrayList;

/**
 * An exhibition as the Exhibitions tab lists it: its name, its HTML description and its images.
 */
public class ExhibitionInfo {
	private int id;
	private String name;
	private String description;
	/**
	 * The list given to the constructor is returned as is, so additions made through getImages
	 * change this object.
	 */
	private ArrayList<ExhibitionImage> images;

	public ExhibitionInfo(int id, String name, String description, ArrayList<ExhibitionImage> images) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.images = images;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The images, empty when the exhibition has none. */
	public ArrayList<ExhibitionImage> getImages() {
		return images;
	}
}
