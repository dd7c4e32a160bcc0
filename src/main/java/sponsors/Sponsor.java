/*
 * Immutable value built from a sponsor row joined to its logo image;
 * SponsorRepository.getSponsorsById creates it with the same id it uses as the map key.
 */
package sponsors;

/**
 * A sponsor as the partners list shows it: its name and the location of its logo image.
 */
public class Sponsor {
	private int id;
	private String name;
	private String logo;

	public Sponsor(int id, String name, String logo) {
		this.id = id;
		this.name = name;
		this.logo = logo;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The image_location of the logo, null when the sponsor has none. */
	public String getLogo() {
		return logo;
	}
}
