/*
 * Holds the three texts of one information row. Nulls become empty strings at construction, so
 * every getter returns a non-null string.
 */
package details;

/**
 * A row of the congress database's information table as the stand, sponsor and info screens show
 * it: a title (name), a text (description) and a note (link). The columns may be NULL; the screens
 * measure each part before showing it, so a missing part reads as an empty string.
 */
public class ExtraInfo {
	private String title;
	private String text;
	private String note;

	/**
	 * The parameters follow the column names but are stored under the screens' names: name becomes
	 * title, description becomes text, and link becomes note.
	 */
	public ExtraInfo(String name, String description, String link) {
		this.title = name == null ? "" : name;
		this.text = description == null ? "" : description;
		this.note = link == null ? "" : link;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	/** Same as {@link #getText()}. */
	public String getDescription() {
		return text;
	}

	/** Same as {@link #getText()}. */
	public String getContent() {
		return text;
	}

	public String getNote() {
		return note;
	}
}
