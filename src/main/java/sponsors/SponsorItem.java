/*
 * Value built by SponsorRepository from a sponsor row's id and label; the id is the key for
 * looking the Sponsor up in the table getSponsorsById returns.
 */
package sponsors;

/**
 * A sponsor as an entry of its sponsor level: its id and the label shown under its name (e.g.
 * "Gold partner").
 */
public class SponsorItem {
	private int sponsorId;
	private String label;

	public SponsorItem(int sponsorId, String label) {
		this.sponsorId = sponsorId;
		this.label = label;
	}

	public int getSponsorId() {
		return sponsorId;
	}

	public String getLabel() {
		return label;
	}
}
