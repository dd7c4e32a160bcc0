/*
 * Shows one day of the user's agenda as a list of sessions, presentations and B2Match meetings.
 * When the view is created, a background thread loads that day's items from the congress database
 * while holding the congress's read lock. It then hands the list to the main thread, where it
 * becomes the adapter's data. Tapping a row chooses a detail screen by the item's concrete type
 * and places it in the host's details container. Rows show start and end hours cut from the items'
 * time strings, with a title and info line chosen per type.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.CongressFragment;
import app.conference.ConferenceSummary;
import app.conference.MeetingConference;
import app.conference.RankedSession;
import app.congress2.LockRegistry;
import app.planner.PlannerActivityProvider;
import database.AppDatabase;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.gson.model.b2match.Meeting;

/**
 * One day of My agenda: the planned sessions, presentations and B2Match meetings of that day in
 * time order. A tap opens the session, the presentation or the meeting.
 */
public class SessionPageFragment extends CongressFragment {

    /**
     * The day this page lists, read from the "page_date" argument in onCreate and passed unchanged
     * to the planner query.
     */
    private String date;
    private ListView listView;
    /**
     * Replaced only on the main thread by the loader's posted runnable, so the adapter and the
     * click handler read it on the same thread that writes it.
     */
    private ArrayList<ConferenceSummary> items;
    /**
     * Bound to the main looper so the loaded list can be handed from the worker thread to the UI.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The page position is stored under "page" next to the date, but onCreate reads back only
     * "page_date".
     */
    public static SessionPageFragment newInstance(int position, String date) {
        SessionPageFragment f = new SessionPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        args.putString("page_date", date);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the date stays null and is still passed to the planner query.
        date = getArguments() != null ? getArguments().getString("page_date") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myagenda_session_page, container, false);
        listView = (ListView) view.findViewById(R.id.myagenda_session_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position indexes items directly, because the adapter shows items in list
                // order.
                open(items.get(position));
            }
        });
        // A new loader thread starts each time the view is created, so recreating the view reloads
        // the day.
        new Thread(loader).start();
        return view;
    }

    private final Runnable loader = new Runnable() {
        @Override
        public void run() {
            Context context = getContext();
            // The fragment can be detached by the time the thread runs; with no context or
            // congress there is nothing to query.
            if (context == null || congress == null) {
                return;
            }
            String name = congress.getCongress().getName();
            // The lock is shared per congress name; holding the read side keeps the database open
            // and readable while the query runs.
            ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(name).readLock();
            lock.lock();
            AppDatabase db = AppDatabase.getInstance(context, name);
            final ArrayList<ConferenceSummary> loaded;
            try {
                SQLiteDatabase connection = db.openDatabase();
                loaded = PlannerActivityProvider.getPlannerItems(context, congress.getCongress().getLocalId(),
                        congress.getCongressId(), date, connection, congress, MyAgendaFragment.timeZoneOffsetHours,
                        Preferences.getChangeTimeZone(context));
            } finally {
                // Runs even when the query throws, so the connection is closed and the read lock
                // is always released.
                db.closeDatabase();
                lock.unlock();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Sets the data only while a list view exists, so a result that arrives with
                    // no list to fill is dropped.
                    if (listView != null) {
                        items = loaded;
                        // A new adapter is set rather than notifying the old one, since the items
                        // reference has just been replaced.
                        listView.setAdapter(new ItemsAdapter());
                    }
                }
            });
        }
    };

    /**
     * Shows the item's screen in the details pane (or the tab content) of the host.
     */
    private void open(ConferenceSummary item) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof FragmentHost)) {
            return;
        }
        Fragment fragment;
        // Meetings carry their data in a Meeting object; with no partner the partner name and
        // organisation are passed as null.
        if (item instanceof MeetingConference) {
            Meeting m = ((MeetingConference) item).getMeeting();
            Meeting.Partner p = m.getPartner();
            fragment = MeetingDescriptionFragment.newInstance(((MeetingConference) item).getMeetingCode(), m.getBegin(),
                    m.getEnd(), m.getTable(), m.getLocation(), m.getType(),
                    p != null ? p.getName() : null, p != null ? p.getOrganisation() : null);
        } else if (item instanceof RankedSession) {
            // Ranked sessions open the single event identified by their rank.
            fragment = EventDescriptionFragment.newInstance(((RankedSession) item).getRank());
        } else {
            // Any other summary is treated as a session and opens its list of events by id.
            fragment = SessionEventsFragment.newInstance(item.getId(), R.id.agenda_details_fragment);
        }
        ((FragmentHost) activity).replaceFragment(R.id.agenda_details_fragment, fragment, 0, "Child");
    }

    /** "HH:mm" of a "yyyy-MM-dd HH:mm:ss" time, or "" when there is none. */
    private static String hourOf(String time) {
        // Characters 11 to 15 hold the hour and minute, so a time ending in " 08:30:00" gives
        // "08:30"; null or shorter text gives "".
        return time != null && time.length() >= 16 ? time.substring(11, 16) : "";
    }

    private class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is offered and inflates a new one only otherwise.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.myagenda_session_list_elem, parent, false);
            ConferenceSummary item = items.get(position);
            String title;
            String info;
            if (item instanceof MeetingConference) {
                Meeting.Partner p = ((MeetingConference) item).getMeeting().getPartner();
                title = getString(R.string.meeting_with_) + (p != null ? p.getName() : "");
                info = ((MeetingConference) item).getMeetingCode();
            } else if (item instanceof RankedSession) {
                title = item.getLabel();
                info = ((RankedSession) item).getSessionName();
            } else {
                title = item.getLabel();
                info = item.getName();
            }
            // The end hour is cut from the item's code and the start hour from its sort key; an
            // empty end leaves only the start in the time column.
            String end = hourOf(item.getCode());
            ((TextView) v.findViewById(R.id.myagenda_session_elem_time)).setText(
                    hourOf(item.getSortKey()) + (end.length() > 0 ? "\n" + end : ""));
            ((TextView) v.findViewById(R.id.myagenda_session_elem_title)).setText(title);
            TextView infoView = (TextView) v.findViewById(R.id.myagenda_session_elem_info);
            infoView.setText(info);
            // An empty or null info line is hidden, not blank, so the title takes the row's space.
            infoView.setVisibility(info != null && info.length() > 0 ? View.VISIBLE : View.GONE);
            return v;
        }
    }
}
