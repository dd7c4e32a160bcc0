/*
 * Creating or editing a note stamps it with the current time, and that stamp alone drives sorting.
 * Identity in maps and sets comes only from type and id, while content and label can change
 * without affecting it.
 */
package pl.bramevex.myconf.gson.model.notes;

/**
 * A user's note on one session or event, stored as JSON in the congress's notes preferences. A
 * note is identified by its type ("session" or "event") and the id of that item: equals and
 * hashCode use only these two, so a probe with empty content finds the stored note. The label is
 * the item's title, filled in from the congress database when the note is shown.
 */
public class Note implements Comparable<Note> {
    private String type;
    private int id;
    private String content;
    private String label;
    private long timestamp;

    public Note(String type, int id, String content) {
        this.type = type;
        this.id = id;
        this.content = content;
        // A new note counts as edited at creation, so it sorts first until another note is created
        // or edited.
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Also moves the timestamp to now, so it tells when the note was last edited.
     */
    public void setContent(String content) {
        this.content = content;
        this.timestamp = System.currentTimeMillis();
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Milliseconds since the epoch of the last edit.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * The most recently edited note comes first.
     */
    @Override
    public int compareTo(Note note) {
        // The arguments are swapped so larger timestamps sort first: a note at 200 against one at
        // 100 gives Long.compare(100, 200) = -1, placing the newer note before.
        return Long.compare(note.getTimestamp(), getTimestamp());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Note that = (Note) o;
        // Type is compared null-safely, so two notes with a null type and equal ids are equal;
        // content, label and timestamp play no part.
        return this.id == that.id && (this.type == null ? that.type == null : this.type.equals(that.type));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: type "session" with id 5 hashes to 31 * "session".hashCode() + 5,
        // and a null type contributes 0.
        return 31 * (type != null ? type.hashCode() : 0) + id;
    }
}
