/*
 * Holds one contact: name, family name, e-mail, phone and link, with the link returned as the
 * address. Degrees and organization have no setter here, so they stay null.
 */
package app.contact;

/**
 * A row of the congress database's contactinfo table: name, family name, e-mail, phone and the
 * link column, which the screens show as the address. Degrees and organization are not in that row
 * and stay null.
 */
public class ContactInfo {

	private final String firstName;
	private final String lastName;
	private final String email;
	private final String phone;
	private final String address;
	private String degrees;
	private String organization;

	public ContactInfo(String name, String familyname, String email, String phone, String link) {
		this.firstName = name;
		this.lastName = familyname;
		this.email = email;
		this.phone = phone;
		// The link column is stored as the address the screens show.
		this.address = link;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	/** The contact's link column. */
	public String getAddress() {
		return address;
	}

	/**
	 * Always null, since nothing in this class assigns degrees.
	 */
	public String getDegrees() {
		return degrees;
	}

	/**
	 * Always null, since nothing in this class assigns organization.
	 */
	public String getOrganization() {
		return organization;
	}
}
