/*
 * Immutable holder filled by SponsorRepository.getSponsorInfo, which takes long name, description,
 * webpage and logo from one row, and any of these may be null. That method passes null for the
 * extra information when the sponsor has no entries. It passes null for the contact when no
 * contactinfo row matches.
 */
package sponsors;

import java.util.ArrayList;

import app.contact.ContactInfo;
import details.ExtraInfo;

/**
 * The details of a sponsor: long name, HTML description, web page, logo, additional information
 * and contact.
 */
public class SponsorInfo {
	private String longName;
	private String description;
	private String webpage;
	/**
	 * The image_location of the logo image, null when the outer join finds no image row.
	 */
	private String logo;
	private ArrayList<ExtraInfo> extraInfo;
	private ContactInfo contact;

	public SponsorInfo(String longName, String description, String webpage, String logo,
			ArrayList<ExtraInfo> extraInfo, ContactInfo contact) {
		this.longName = longName;
		this.description = description;
		this.webpage = webpage;
		this.logo = logo;
		this.extraInfo = extraInfo;
		this.contact = contact;
	}

	public String getLongName() {
		return longName;
	}

	public String getDescription() {
		return description;
	}

	public String getWebpage() {
		return webpage;
	}

	public String getLogo() {
		return logo;
	}

	/** The additional information entries, null when there are none. */
	public ArrayList<ExtraInfo> getExtraInfo() {
		return extraInfo;
	}

	/** The contact, null when the sponsor has none. */
	public ContactInfo getContact() {
		return contact;
	}
}
