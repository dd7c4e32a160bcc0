/*
 * Keeps notes for each congress as JSON in a SharedPreferences file named "notes_" plus the
 * congress id, each note keyed by the decimal string of its hashCode. Save and find go straight to
 * one key. Delete reloads every note, removes one and rewrites the whole file. All public methods
 * synchronize on the loader instance.
 */
package storage;

import android.content.Context;

import java.util.List;

import app.prefs.CongressSelection;
import pl.bramevex.myconf.gson.model.notes.Note;

public class NoteLoader {

    public synchronized Note findNote(final Context context, final String startDate, final int slotNo,
                                      final CongressSelection congressSelection) {
        // The lookup key is the hash code of a note built from the start date, slot number and
        // empty text. A saved note is found only when this hash equals the hash it had when saved.
        final Note note = new Note(startDate, slotNo, "");
        return PrefsStorage.getValue(context, notesKey(congressSelection), String.valueOf(note.hashCode()), Note.class);
    }

    public synchronized void saveNote(final Context context, final CongressSelection congressSelection,
                                      final Note note) {
        PrefsStorage.putValue(context, notesKey(congressSelection), String.valueOf(note.hashCode()), note, Note.class);
    }

    public synchronized void deleteNote(final Context context, final CongressSelection congressSelection,
                                        final Note note) {

        final List<Note> notes = loadNotes(context, congressSelection);
        // getValues returns null, not an empty list, when the file holds no parseable entries.
        if (notes == null || notes.isEmpty()) {
            return;
        }

        // Matching uses Note.equals, while the stored keys use hashCode.
        if (notes.contains(note)) {
            notes.remove(note);
            // The file is cleared and every remaining note is rewritten under its own hash code.
            PrefsStorage.replaceValues(context, notesKey(congressSelection), notes, Note[].class);
        }
    }


    private String notesKey(CongressSelection congressSelection) {
        return "notes_" + congressSelection.getCongressId();
    }


    public synchronized List<Note> loadNotes(final Context context, CongressSelection congressSelection) {
        return PrefsStorage.getValues(context, notesKey(congressSelection), Note.class);
    }

}
