/*
 * Immutable value set once in the constructor. The id comes back through two getters: one for the
 * venue or info type itself, and one for looking up floor plans.
 */
package venue;

/**
 * The venue of a congress: its name, HTML description and the link to its location on a map. The
 * Info tab lists the congress's kinds of information in the same form (id and name of an info
 * type).
 */
public class VenueInfo {
	private int id;
	private String name;
	private String description;
	private String mapUrl;

	public VenueInfo(int id, String name, String description, String mapUrl) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.mapUrl = mapUrl;
	}

	public int getId() {
		return id;
	}

	/** The id the venue's floor plans are listed under (map.venue_id): the venue's id. */
	public int getMapId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getMapUrl() {
		return mapUrl;
	}
}
