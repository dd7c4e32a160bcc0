/*
 * Immutable value of four strings, set once in the constructor and read through getters; nothing
 * is checked, so any of them may be null.
 */
package venue;

/**
 * An entry of the venue information (a hotel, or an entry of an info type): name, HTML
 * description, web link and map link.
 */
public class VenueExtraInfo {
	private String name;
	private String description;
	private String link;
	private String mapUrl;

	public VenueExtraInfo(String name, String description, String link, String mapUrl) {
		this.name = name;
		this.description = description;
		this.link = link;
		this.mapUrl = mapUrl;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getMapUrl() {
		return mapUrl;
	}
}
