/*
 * Pairs a calendar's id with its display name, which toString returns so the entry can be shown
 * directly in a list.
 */
package app.alarm;

public class CalendarEntry {

	private String displayName;
	private String id;
	
	public CalendarEntry( String displayName, String id ) {
		this.displayName = displayName;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
