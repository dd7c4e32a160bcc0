/*
 * Holds the contact fields of a business card, set through setters or filled from a scanned vCard
 * string parsed with ez-vcard. The card can be passed between Android components as a Parcelable.
 * Each card gets a random UUID when created, and equality and hashing use only that UUID, so two
 * cards with identical contents are still unequal. The count and emptiness helpers treat null and
 * empty strings as absent when judging how many emails, phones, organizations or titles a card
 * holds.
 */
package pl.bramevex.myconf.gson.model.bcards;

import android.os.Parcel;
import android.os.Parcelable;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Business Card data model
 * 
 */
public class BusinessCard implements Vcard, Parcelable {

	/**
	 * Assigned in both public constructors and carried through parcels; it is the sole basis of
	 * equals and hashCode.
	 */
	private String uuid;

	private String name;

	private String fullName;

	private List<String> organizations;

	private List<String> titles;

	private String address;

	private List<String> emails;

	private String photoUrl;

	private String phoneWork;
	private String phoneCell;
	private List<String> phoneNumbers;
	private String fax;
	private String familyName;

	/**
	 * Received vCard
	 */
	private String originalScannedVcard;

	public BusinessCard() {
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * Only the first vCard in the string is used. Only names, organizations, titles, emails and
	 * phone numbers are copied, so fullName, address, photoUrl, phoneWork, phoneCell and fax stay
	 * null.
	 */
	public BusinessCard(String originalScannedVcard) {
		this.uuid = UUID.randomUUID().toString();

		this.originalScannedVcard = originalScannedVcard;

		VCard vCard = Ezvcard.parse(originalScannedVcard).first();
		if (vCard == null) {
			// Thrown when the string yields no vCard at all; the message carries the new uuid and
			// the raw text.
			throw new BCardParseException(
					"Can't parse string to vcard: " + uuid + "\n"
							+ this.originalScannedVcard);
		}

		// map vcard fields to BCard fields

		if (vCard.getStructuredName() != null) {
			// Either part can be null when the structured name lacks it.
			this.familyName = vCard.getStructuredName().getFamily();
			this.name = vCard.getStructuredName().getGiven();
		}

		if (vCard.getOrganization() != null) {
			if (organizations == null) {
				organizations = new ArrayList<String>();
			}
			// The values are the parts of one ORG property, so ORG:A;B adds both "A" and "B".
			organizations.addAll(vCard.getOrganization().getValues());
		}

		if (vCard.getTitles() != null) {
			if (titles == null) {
				titles = new ArrayList<String>();
			}
			for (Title title : vCard.getTitles()) {
				titles.add(title.getValue());
			}
		}

		if (vCard.getEmails() != null) {
			if (emails == null) {
				emails = new ArrayList<String>();
			}
			for (Email email : vCard.getEmails()) {
				emails.add(email.getValue());
			}
		}

		if (vCard.getTelephoneNumbers() != null) {
			if (phoneNumbers == null) {
				phoneNumbers = new ArrayList<String>();
			}
			for (Telephone telephone : vCard.getTelephoneNumbers()) {
				// getText is used, so a telephone stored as a URI adds a null entry, which the
				// helpers below skip.
				phoneNumbers.add(telephone.getText());
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BusinessCard that = (BusinessCard) o;

		// A card rebuilt from a parcel keeps its uuid and so equals the original.
		return this.uuid.equals(that.uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	// the "more than 1" checks also return true for a missing or empty list

	public boolean hasEmailsListMoreThan1Element() {
		// Example: ["a@x", "", null, "b@x"] counts 2 and returns true, while ["a@x", ""] counts 1
		// and returns false.
		int validEmailsCount = 0;
		if (emails != null && emails.size() > 0) {
			for (String email : emails) {
				if (email == null || email.length() <= 0)
					continue;
				else {
					validEmailsCount++;
				}
			}
			if (validEmailsCount > 1)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Unlike the more-than-1 check, a null or empty list counts as zero here and returns false;
	 * ["", "a@x"] returns true.
	 */
	public boolean hasEmailsListOnly1Element() {
		int validEmailsCount = 0;
		if (emails != null && emails.size() > 0) {
			for (String email : emails) {
				if (email == null || email.length() <= 0)
					continue;
				else {
					validEmailsCount++;
				}
			}
		}
		if (validEmailsCount == 1)
			return true;
		else
			return false;
	}

	/**
	 * Counts only non-null, non-empty organizations; ["A", "B"] returns true, ["A", ""] returns
	 * false.
	 */
	public boolean hasOrganizationsListMoreThan1Element() {
		int validOrganizationsCount = 0;
		if (organizations != null && organizations.size() > 0) {
			for (String organization : organizations) {
				if (organization == null || organization.length() <= 0)
					continue;
				else {
					validOrganizationsCount++;
				}
			}
			if (validOrganizationsCount > 1)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Same counting as for emails: ["1", null, "2"] returns true, ["1"] returns false.
	 */
	public boolean hasPhonesListMoreThan1Element() {
		int validPhoneCount = 0;
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			for (String phone : phoneNumbers) {
				if (phone == null || phone.length() <= 0)
					continue;
				else {
					validPhoneCount++;
				}
			}
			if (validPhoneCount > 1)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * A null or empty list gives false here; exactly one non-empty number gives true.
	 */
	public boolean hasPhonesListOnly1Element() {
		int validPhoneCount = 0;
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			for (String phone : phoneNumbers) {
				if (phone == null || phone.length() <= 0)
					continue;
				else {
					validPhoneCount++;
				}
			}
		}
		if (validPhoneCount == 1)
			return true;
		else
			return false;
	}

	/**
	 * Counts only non-null, non-empty titles before comparing with 1.
	 */
	public boolean hasTitlesListMoreThan1Element() {
		int validTitlesCount = 0;
		if (titles != null && titles.size() > 0) {
			for (String title : titles) {
				if (title == null || title.length() <= 0)
					continue;
				else {
					validTitlesCount++;
				}
			}
			if (validTitlesCount > 1) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns false at the first non-empty email, so a null list, [] and ["", null] all count as
	 * empty.
	 */
	public boolean isEmailsListEmpty() {

		if (emails != null && emails.size() > 0) {
			for (String email : emails) {
				if (email == null || email.length() <= 0)
					continue;
				else
					return false;
			}
		}
		return true;
	}

	public boolean isPhonesListEmpty() {

		// Returns false at the first non-empty number; a null list or a list of only empty entries
		// counts as empty.
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			for (String phone : phoneNumbers) {
				if (phone == null || phone.length() <= 0)
					continue;
				else
					return false;
			}
		}
		return true;
	}

	// Parcelable implementation

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor exactly; a new field
		// has to be added at the same position in both.
		dest.writeString(this.uuid);
		dest.writeString(this.name);
		dest.writeString(this.familyName);
		dest.writeString(this.fullName);
		// writeStringList writes a marker for a null list, and createStringArrayList turns it back
		// into null, so null lists survive the round trip.
		dest.writeStringList(this.organizations);
		dest.writeStringList(this.titles);
		dest.writeString(this.address);
		dest.writeStringList(this.emails);
		dest.writeString(this.photoUrl);
		dest.writeString(this.phoneWork);
		dest.writeString(this.phoneCell);
		dest.writeStringList(this.phoneNumbers);
		dest.writeString(this.fax);
		dest.writeString(this.originalScannedVcard);
	}

	/**
	 * Reads the fields in the exact order writeToParcel wrote them, including the uuid, so
	 * identity is kept.
	 */
	protected BusinessCard(Parcel in) {
		this.uuid = in.readString();
		this.name = in.readString();
		this.familyName = in.readString();
		this.fullName = in.readString();
		this.organizations = in.createStringArrayList();
		this.titles = in.createStringArrayList();
		this.address = in.readString();
		this.emails = in.createStringArrayList();
		this.photoUrl = in.readString();
		this.phoneWork = in.readString();
		this.phoneCell = in.readString();
		this.phoneNumbers = in.createStringArrayList();
		this.fax = in.readString();
		this.originalScannedVcard = in.readString();
	}

	/**
	 * Android finds CREATOR by name when rebuilding cards from a parcel; it delegates to the
	 * protected constructor.
	 */
	public static final Creator<BusinessCard> CREATOR = new Creator<BusinessCard>() {
		public BusinessCard createFromParcel(Parcel source) {
			return new BusinessCard(source);
		}

		public BusinessCard[] newArray(int size) {
			return new BusinessCard[size];
		}
	};

	// Getters and setters

	public String getAddress() {
		return address;
	}

	/**
	 * The list itself is returned, not a copy, so callers that modify it change this card; the
	 * other list getters behave the same way.
	 */
	public List<String> getEmails() {
		return emails;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getFax() {
		return fax;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	public List<String> getOrganizations() {
		return organizations;
	}

	public String getOriginalScannedVcard() {
		return originalScannedVcard;
	}

	public String getPhoneCell() {
		return phoneCell;
	}

	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public String getPhoneWork() {
		return phoneWork;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public List<String> getTitles() {
		return titles;
	}

	@Override
	public Vcard exportAsVcard() {
		return null;
	}

	@Override
	public void readFromVcard() {
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The given list is stored as is, so later changes by the caller show up in this card.
	 */
	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrganizations(List<String> organizations) {
		this.organizations = organizations;
	}

	public void setOriginalScannedVcard(String originalScannedVcard) {
		this.originalScannedVcard = originalScannedVcard;
	}

	public void setPhoneCell(String phoneCell) {
		this.phoneCell = phoneCell;
	}

	public void setPhoneNumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setPhoneWork(String phoneWork) {
		this.phoneWork = phoneWork;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

}
