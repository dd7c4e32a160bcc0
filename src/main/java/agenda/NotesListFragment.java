/*
 * Loads the notes for the current congress off the main thread and shows them in a list that opens
 * a note's screen when tapped. onResume starts LoadNotesTask unless getInitialized() reports true.
 * The task hides the list, then reads notes under a shared read lock, fills each note's label from
 * its session or event, and sorts them. On the main thread it stores the result in the notes field
 * that NotesAdapter reads. The notes field is the only data the task and the adapter share.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.agenda.Event;
import app.agenda.SessionDetails;
import app.common.CongressFragment;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import storage.NoteLoader;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.gson.model.notes.Note;

/**
 * Because the instance is retained, the adapter and the loaded notes outlive a configuration
 * change, while the views are rebuilt and reattached in onCreateView.
 */
public class NotesListFragment extends CongressFragment {

    private ListView listView;
    private NotesAdapter adapter;
    private List<Note> notes;
    private TextView emptyTextView;
    private ProgressBar progressBar;

    public NotesListFragment() {
        // setRetainInstance(true) and setHasOptionsMenu(true) are set here in the constructor, so
        // they are already in effect before any lifecycle callback runs.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The adapter is built once per retained instance, so a recreated view reuses it and any
        // notes already loaded; its inflater is replaced in onCreateView.
        adapter = new NotesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View layout = pInflater.inflate(R.layout.notes_list, pContainer, false);
        listView = layout.findViewById(R.id.note_list);
        // The inflater passed in for the current view replaces the one taken from the activity in
        // onCreate.
        adapter.inflater = pInflater;
        listView.setAdapter(adapter);
        progressBar = layout.findViewById(R.id.note_particular_progress_large);
        emptyTextView = layout.findViewById(R.id.note_empty_list);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getInitialized()) {
            // The view fields used by the task's onPreExecute are already set here, since onResume
            // runs after onCreateView.
            new LoadNotesTask().execute();
        }
    }

    /**
     * Renders the shared notes list, which LoadNotesTask replaces in onPostExecute; getCount
     * returns 0 while notes is null.
     */
    private class NotesAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public NotesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            final NoteViewHolder holder;
            final View convertView;
            // A recycled row already carries its NoteViewHolder as a tag, so the findViewById
            // lookups happen only when a row is first inflated.
            if (pConvertView == null) {
                convertView = inflater.inflate(R.layout.note, pParent, false);
                holder = new NoteViewHolder();
                holder.contentView = convertView.findViewById(R.id.note_content);
                holder.timestampView = convertView.findViewById(R.id.note_timestamp);
                holder.titleView = convertView.findViewById(R.id.note_title);
                convertView.setTag(holder);
            } else {
                convertView = pConvertView;
                holder = (NoteViewHolder) pConvertView.getTag();
            }

            // The line limit is set again on every bind, because recycled rows can come from any
            // position.
            holder.contentView.setMaxLines(3);
            final Note note = notes.get(pPosition);
            // When the entry is null, the row keeps whatever text an earlier bind left in it.
            if (note != null) {
                TimeUtils.RelativeTime relativeTime = new TimeUtils.RelativeTime(new Date(note.getTimestamp()));
                holder.timestampView.setText(relativeTime.toString());
                holder.titleView.setText(String.format("%s %s", getString(R.string.notes_note_for), note.getLabel()));
                // A note with no content hides the content view entirely, so the row shrinks to
                // its title and timestamp.
                if (note.getContent() != null && !note.getContent().isEmpty()) {
                    holder.contentView.setText(note.getContent());
                    holder.contentView.setVisibility(View.VISIBLE);
                } else {
                    holder.contentView.setText("");
                    holder.contentView.setVisibility(View.GONE);
                }
            }

            // The listener is replaced on each bind so that it captures the note now shown in the
            // row, not the one shown before recycling.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NotesListFragment.this.getContext(), NotesFragmentActivity.class);
                    // The type and id extras are what NotesFragmentActivity receives to pick the
                    // note; fromDrawer is false because the screen is opened from this list.
                    intent.putExtra("type", note.getType());
                    intent.putExtra("id", note.getId());
                    intent.putExtra("fromDrawer", false);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            if (notes != null) {
                return notes.size();
            } else
                return 0;
        }

        /**
         * getItem and getItemId both return the position itself; getView reads the note straight
         * from the notes field.
         */
        @Override
        public Object getItem(int pPosition) {
            return pPosition;
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }
    }

    private class LoadNotesTask extends AsyncTask<Void, Void, List<Note>> {

        @Override
        protected void onPreExecute() {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            // A detached fragment has no activity, and returning null here makes onPostExecute
            // show the empty state.
            final FragmentActivity context = NotesListFragment.this.getActivity();
            if (context == null) {
                return null;
            }

            NotesListFragment.this.congress.getCongress();
            NotesListFragment.this.congress.getDetails().getId();
            // The lock is looked up by database name, so every reader of this congress database
            // shares it with any writer that takes the write lock.
            ReentrantReadWriteLock lock = LockRegistry.getLock(NotesListFragment.this.congress.getDetails().getDatabaseName());
            ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
            readLock.lock();

            // The database is opened only after the read lock is held, and it is closed before the
            // lock is released in the finally block.
            AppDatabase db = AppDatabase.getInstance(context, NotesListFragment.this.congress.getDetails().getDatabaseName());
            SQLiteDatabase infoDb = db.openDatabase();

            try {
                final NoteLoader loader = new NoteLoader();
                // The notes are built in a local list here on the background thread; the shared
                // field is assigned only in onPostExecute, on the main thread.
                List<Note> notes = loader.loadNotes(context, NotesListFragment.this.congress);
                // A null or empty result skips labelling and sorting and is returned unchanged.
                if (notes != null && !notes.isEmpty()) {
                    for (Note note : notes) {
                        // Notes whose type is neither "session" nor "event" keep the label they
                        // were loaded with.
                        if (note.getType().equals("session")) {
                            SessionDetails s = AgendaDataProvider.getSessionDetails(context, note.getId(), infoDb);
                            if (s != null && s.getTitle() != null) {
                                note.setLabel(s.getTitle());
                            } else {
                                note.setLabel("Empty name");
                            }
                        } else if (note.getType().equals("event")) {
                            // Event notes take their label from the event title, with the same
                            // "Empty name" fallback used for sessions.
                            Event e = AgendaDataProvider.getEventDetailsBasic(context, note.getId(), infoDb);
                            if (e != null && e.getTitle() != null) {
                                note.setLabel(e.getTitle());
                            } else {
                                note.setLabel("Empty name");
                            }
                        }
                    }
                    // The order comes from Note's own compareTo, applied after labels are set.
                    Collections.sort(notes);
                }
                return notes;
            } finally {
                // Close the database before releasing the lock so no read outlives the lock. Both
                // steps sit in a finally block, so they run even when an exception is thrown above.
                db.closeDatabase();
                readLock.unlock();
            }
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            // The result replaces the adapter's data here, on the main thread, so getView never
            // sees a list that is half built.
            notes = result;
            // Null and empty results are treated alike: the progress bar and list are hidden and
            // the empty text is shown.
            if (notes == null || notes.size() == 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                // The adapter is told to refresh before the list becomes visible, so it does not
                // first draw stale rows.
                adapter.notifyDataSetChanged();
                emptyTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds a row's three text views so a recycled row can be rebound without looking them up
     * again.
     */
    static class NoteViewHolder {
        TextView contentView;
        TextView titleView;
        TextView timestampView;
    }
}
