/*
 * Holds one person's identity and profile text for speaker and attendee lists. Values are set at
 * construction and only read afterwards.
 */
package app.speaker;

public class Person {

	/**
	 * Set to 0 for people built from the attendees table.
	 */
	private int personId;
	private String firstName;
	private String lastName;
	private String imageLocation;
	private String email;
	private String bio;
	private String attendeeId;
    private String imageLink;
	// Not set by the public constructor, only copied
	private String details;

	/**
	 * Field-by-field copy used by Speaker's copy constructor; it is the only path that copies a
	 * details value.
	 */
	Person(Person p) {
		this.personId = p.personId;
		this.firstName = p.firstName;
		this.lastName = p.lastName;
		this.imageLocation = p.imageLocation;
		this.email = p.email;
		this.bio = p.bio;
		this.details = p.details;
		this.attendeeId = p.attendeeId;
        this.imageLink = p.imageLink;
	}

	public Person(int personId,String firstName, String lastName, String imageLocation, String email, String bio, String imageLink, String attendeeId) {
		this.personId = personId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.imageLocation = imageLocation;
		this.email = email;
		this.bio = bio;
		this.attendeeId = attendeeId;
        this.imageLink = imageLink;
	}

	public String getImageLink() {
		return imageLink;
	}

	public int getPersonId() {
		return personId;
	}

	public String getEmail() {
		return email;
	}

	public String getLastName() {
		return lastName;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public String getBio() {
		return bio;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getAttendeeId() {
		return attendeeId;
	}

	/**
	 * Returns the bio field. The queries in this package store affiliation and bio combined in
	 * that field.
	 */
	public String getAffiliation() {
		return bio;
	}
}
