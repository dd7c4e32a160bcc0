/*
 * Edits one note, chosen by a type string and a numeric id, in a single text field, and lets the
 * user save, delete or share it from the options menu. The `note` field stays null until
 * LoadNoteTask has read the note under the database read lock, made an empty one if none is
 * stored, and filled its label from the matching session or event title. Each storage action and
 * saveNote checks `note` first, so nothing is written or deleted before the load ends. onPause
 * calls saveNote, so leaving the screen also stores changed text.
 */
package agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.common.ActionBarCongressFragment;
import app.agenda.AgendaDataProvider;
import app.agenda.Event;
import app.agenda.SessionDetails;
import app.congress2.LockRegistry;
import database.AppDatabase;
import storage.NoteLoader;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.notes.Note;

public class NoteEditFragment extends ActionBarCongressFragment {
    private EditText editText;
    private String noteType;
    private int noteId;
    private Note note;
    /**
     * Stores type and id in the arguments bundle so a recreated fragment gets the same values; an
     * id of 0 or a null type is rejected at once.
     */
    public static NoteEditFragment newInstance(final String type, final int id) {
        if (type == null || id == 0) {
            throw new IllegalStateException("Can't create a note for null");
        }
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a key is absent the field keeps its default, so noteType stays null and noteId
        // stays 0.
        final Bundle args = this.getArguments();
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("type")) {
                this.noteType = args.getString("type");
            }
            if (args.containsKey("id")) {
                this.noteId = args.getInt("id");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notes_menu, menu);

        // Save
        MenuItem item = menu.findItem(R.id.note_menu_save);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // Returns false without saving when the note is not loaded yet or the text equals
                // the stored content. Also returns false when both are empty: stored content null
                // and typed text "" counts as no change.
                final String noteText = editText.getText().toString();
                if (note != null && noteText.equals(note.getContent())) {
                    return false;
                }
                if (note != null) {
                    if ((note.getContent() == null || note.getContent().isEmpty()) && noteText.isEmpty()) {
                        return false;
                    }
                    // The content is updated before navigating back, so the onPause that follows
                    // finds the text equal to the stored content and does not save a second time.
                    note.setContent(editText.getText().toString());
                    NoteLoader loader = new NoteLoader();
                    loader.saveNote(getContext(), congress, note);
                    Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
                    // Back is only pressed on a live activity; a finishing one is already leaving
                    // the screen.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                return false;
            }
        });

        // Deletion always goes through a yes/no dialog; the click returns true even when no dialog
        // can be shown.
        item = menu.findItem(R.id.note_menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.notes_delete_note))
                            .setMessage(getString(R.string.notes_are_you_sure))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (note == null) {
                                        return;
                                    }
                                    // The field and the stored content are both set to "", so the
                                    // saveNote run from onPause sees equal text and does not write
                                    // the deleted note back.
                                    editText.setText("");
                                    NoteLoader loader = new NoteLoader();
                                    // Note must already be loaded here. The menu can be used
                                    // before LoadNoteTask finishes, and then nothing is deleted.
                                    loader.deleteNote(getContext(), congress, note);
                                    note.setContent("");
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().onBackPressed();
                                    }
                                }

                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                return true;
            }
        });

        item = menu.findItem(R.id.note_menu_share);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                final String noteText = editText.getText().toString();
                // Sharing before the load completes does nothing.
                if (note == null) {
                    return false;
                }
                // Sharing goes ahead when either the stored content or the typed text is
                // non-empty.
                if ((note.getContent() == null || note.getContent().isEmpty()) && noteText.isEmpty()) {
                    return false;
                }
                // Sends plain text whose title is the label and whose body is the label, a blank
                // line, then the stored content, so text typed since the last save is not
                // included.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, note.getLabel());
                intent.putExtra(Intent.EXTRA_TEXT, note.getLabel() + "\n" + "\n" + note.getContent());
                intent.setType("text/plain");
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.note_edit_fragment, container,false);
        this.editText = (EditText) layout.findViewById(R.id.note_edittext);
        return layout;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, including back presses and the app
        // going to the background.
        saveNote();
    }

    /**
     * Applies the same rules as the save menu item, but shows the toast without navigating back.
     * Example: stored content "abc" and typed "abcd" are saved; stored null and typed "" are not.
     */
    public void saveNote() {
        String content = editText.getText().toString();
        if (note != null && !content.equals(note.getContent())) {
            if ((note.getContent() == null || note.getContent().isEmpty()) && content.isEmpty()) {
                return;
            }
            note.setContent(content);
            NoteLoader loader = new NoteLoader();
            loader.saveNote(getContext(), congress, note);
            Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A note already on this instance, for example when the view is rebuilt, is shown at once;
        // otherwise a background load starts.
        if (note == null) {
            new LoadNoteTask().execute();
        } else {
            editText.setText(note.getContent());
            // Puts the cursor after the last character so typing continues the note.
            editText.setSelection(editText.getText().length());

            if (getActionBar() != null) {
                getActionBar().setTitle(getString(R.string.notes_note_for));
                getActionBar().setSubtitle(note.getLabel());
            }
        }
    }

    /**
     * Runs the note lookup and title lookup off the main thread and hands the result to
     * onPostExecute.
     */
    private class LoadNoteTask extends AsyncTask<Void, Void, Note> {
        @Override
        protected Note doInBackground(Void... voids) {
            FragmentActivity activity = getActivity();
            // A detached fragment has no context for the database, so null is returned and the
            // editor stays empty.
            if (activity == null) {
                return null;
            }

            congress.getCongress();
            int congressId = congress.getCongressData().getId();
            // The read lock for this congress database is taken before the database is opened and
            // released only after it is closed.
            final ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getCongressData().getDbName()).readLock();
            lock.lock();
            AppDatabase db = AppDatabase.getInstance(activity, congress.getCongressData().getDbName());
            SQLiteDatabase database = db.getDatabase();
            Note note = new NoteLoader().findNote(activity, noteType, noteId, congress);
            if (note == null) {
                // A missing note becomes a new one with empty content, so the editor always has a
                // note to write to.
                note = new Note(noteType, noteId, "");
            }
            // Only the types "session" and "event" get a label; any other type keeps the label the
            // note already has.
            if (note.getType().equals("session"))  {
                SessionDetails session = AgendaDataProvider.getSessionDetails(activity, note.getId(),database);
                note.setLabel(session.getTitle());
            } else if (note.getType().equals("event")) {
                Event event = AgendaDataProvider.getEventDetailsBasic(activity, note.getId(),database);
                note.setLabel(event.getTitle());
            }
            db.close();
            lock.unlock();
            return note;
        }

        @Override
        protected void onPostExecute(Note note) {
            // The field is set only here, on the main thread. This line also stores null when the
            // activity was detached.
            NoteEditFragment.this.note = note;
            if (note != null) {
                editText.setText(note.getContent());
                // Places the cursor at the end of the loaded text.
                editText.setSelection(editText.getText().length());
                if (getActionBar() != null) {
                    getActionBar().setTitle(getString(R.string.notes_note_for));
                    getActionBar().setSubtitle(note.getLabel());
                }
            }
        }
    }
}
