/*
 * Extends a person with a set of role labels and supplies three orderings. Last name and email are
 * both collated in the default locale with null keys first; the third ordering is by numeric
 * person id.
 */
package app.speaker;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class Speaker extends Person {
	
	/**
	 * A set, so a role added from several query rows appears only once.
	 */
	private HashSet<String> roles;
	
	public Speaker(int personId, String firstName, String lastName, String imageLocation, String email, String bio, String imageLink, String attendeeId) {
		super(personId, firstName, lastName, imageLocation, email, bio, imageLink,attendeeId);
		roles = new HashSet<String>();
	}
	
	public Speaker(Speaker s) {
		super(s);
		// Copies the set so that roles added to the copy do not change the original.
		this.roles = new HashSet<String>(s.roles);
	}

	public void addRole(String r) {
		roles.add(r);
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<String> getRoles() {
		return roles;
	}

	/**
	 * Order of two keys of which at least one is null: nulls first, two nulls equal.
	 */
	private static int nullOrder(String key0, String key1) {
		// Example: (null, "x") gives -1, ("x", null) gives 1 and (null, null) gives 0.
		return key0 == key1 ? 0 : (key0 == null ? -1 : 1);
	}

	public static class LastNameComparator implements Comparator<Speaker> {

		private Collator col = Collator.getInstance(Locale.getDefault());

		@Override
		public int compare(Speaker arg0, Speaker arg1) {
			// A null speaker or last name sorts first; two of them compare as equal.
			if(arg0 == null || arg1 == null || arg0.getLastName() == null || arg1.getLastName() == null) {
				return nullOrder(arg0 == null ? null : arg0.getLastName(), arg1 == null ? null : arg1.getLastName());
			}
			return col.compare(arg0.getLastName(), arg1.getLastName());
		}		
	}
	
	public static class EmailComparator implements Comparator<Speaker> {

		private Collator col = Collator.getInstance(Locale.getDefault());

		@Override
		public int compare(Speaker arg0, Speaker arg1) {
			if(arg0 == null || arg1 == null || arg0.getEmail() == null || arg1.getEmail() == null) {
				return nullOrder(arg0 == null ? null : arg0.getEmail(), arg1 == null ? null : arg1.getEmail());
			}
			// Lower-casing first makes addresses that differ only in case compare as equal, which
			// the email binary search in SpeakerQueries relies on to find a match.
			return col.compare(arg0.getEmail().toLowerCase(), arg1.getEmail().toLowerCase());
		}
	}
	
	public static class PersonIdComparator implements Comparator<Speaker> {

		@Override
		public int compare(Speaker arg0, Speaker arg1) {
			// Compares with < rather than subtracting, so ids across the whole int range order
			// correctly. Both arguments must be non-null.
			if(arg0.getPersonId() == arg1.getPersonId()) {
				return 0;
			}
			return arg0.getPersonId() < arg1.getPersonId() ? -1 : 1;
		}
	}
}
