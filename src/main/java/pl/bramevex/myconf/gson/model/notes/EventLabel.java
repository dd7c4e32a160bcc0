/*
 * Gives the text under which a note on this item is labelled.
 */
package pl.bramevex.myconf.gson.model.notes;

/**
 * An agenda item that can name the note attached to it.
 */
public interface EventLabel {
    String getLabelForNote();
}
