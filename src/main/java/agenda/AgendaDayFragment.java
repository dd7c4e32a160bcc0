/*
 * Shows one page date of an agenda as an expandable list, with one group per conference entry for
 * that date and one child row per session. A background Runnable reads conferences and sessions
 * from the congress database while holding a shared read lock. It also records, for each time
 * slot, which session id was seen first, and then posts message 1 to the Handler. The Handler
 * copies the loaded data into the fields the adapter reads, attaches the adapter and restores any
 * saved scroll position. Rows show times either as stored event times or as UTC times moved to the
 * device offset; a menu switch chooses between the two. A text filter narrows sessions by title or
 * place, and a scroll balloon shows the time range of the first visible session.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.airbnb.lottie.LottieAnimationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.agenda.Conference;
import app.agenda.SessionInfo;
import app.agenda.Track;
import app.common.ActionBarCongressFragment;
import app.common.MainActivity;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;
import app.session.Person;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoTextView;

public class AgendaDayFragment extends ActionBarCongressFragment {

    private final int pageType = 1;

    /**
     * Full per-group session table from the last load. The filter searches it and returns it whole
     * when the constraint is empty.
     */
    private Hashtable<Integer, ArrayList<SessionInfo>> unfilteredSessions;

    /**
     * Both values come from the arguments written by newInstance. While pageDate is null, onResume
     * starts no load and the provider is never queried for conferences.
     */
    private int page;
    private String pageDate;

    // defualt is device timezone
    private long timeZoneOffsetMillis;
    /**
     * Whole hours of device offset, passed to the provider; the division truncates toward zero.
     * For example, UTC+5:30 gives 19800000 ms, which becomes 5 hours.
     */
    private long timeZoneOffsetHours;
    /**
     * Captured once in onCreate and used as the reference instant for the ongoing-session icon, so
     * it does not advance while the fragment lives.
     */
    private Date now;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Filled by the load thread. Entries with no sessions are removed, so positions line up with
     * the keys of loadedSessions.
     */
    private ArrayList<Conference> unfilteredDays;
    /**
     * Copy of unfilteredDays made on the UI thread; getGroup and getGroupCount read it.
     */
    private ArrayList<Conference> days;
    private ArrayList<Conference> loadedDays;
    /**
     * Maps a slot key (conference code plus start and end strings) to the id of the first session
     * seen in that slot. getChildView rebuilds the same key to decide the start-time text color.
     */
    private HashMap<String, Integer> sessionColorIndexes = new HashMap<String, Integer>();
    /**
     * Table the adapter reads, keyed by group position. The Handler replaces it after a load, and
     * publishResults replaces it after filtering.
     */
    private Hashtable<Integer, ArrayList<SessionInfo>> sessionsByDay;
    private Hashtable<Integer, ArrayList<SessionInfo>> loadedSessions;
    private DaysAdapter adapter;
    private SessionFilter filter;

    private TextView balloonView;
    private ExpandableListView listView;
    private TypedArray colors;
    /**
     * Palette size, used as the modulus when a track's color text cannot be parsed.
     */
    private int colorCount = 0;
    private int defaultColor;

    /**
     * A value of -1 means no position is pending. The click listener sets these values, and the
     * Handler applies them after the next load and then clears them.
     */
    private int savedGroupPosition = -1;
    private int savedChildPosition = -1;
    private ProgressBar progressBar;

    /**
     * Provider offset in seconds converted to ms. In event-time mode it is added to the device
     * offset to place session times on the device clock for the ongoing check.
     */
    private long dbTimeOffsetMillis;
    /**
     * Boxed value read from preferences; it is unboxed wherever it is tested.
     */
    private Boolean useLocalTimeZone;

    /**
     * Serializes runs of loadTask started from onResume and loadAgenda, so two loads never write
     * the shared fields at the same time.
     */
    private Object loadLock = new Object();

    /**
     * Stays true until a load checks whether the tsession table has UTC start times. It controls
     * the timezone switch visibility and whether UTC times are used.
     */
    private boolean hasTsessionTable = true;

    private boolean hasEventTable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Resources rsrc = getResources();
        // Palette for track colors whose text is not a valid color string.
        colors = rsrc.obtainTypedArray(R.array.colors);
        colorCount = colors.length();
        defaultColor = rsrc.getColor(R.color.agenda_menu_subject);

        Bundle args = getArguments();
        // getArguments() is assumed non-null, so the fragment must be created through newInstance.
        page = args.getInt("page");
        pageDate = args.getString("page_date");

        adapter = new DaysAdapter(getActivity());

        // defualt is device timezone
        timeZoneOffsetMillis = TimeZone.getDefault().getOffset(new Date().getTime());
        // Offset at the current instant, so daylight saving in effect now is included.
        timeZoneOffsetHours = timeZoneOffsetMillis / (1000 * 60 * 60);
        now = new GregorianCalendar().getTime();
        useLocalTimeZone = Preferences.getChangeTimeZone(getContext());

        if (savedInstanceState != null) {
            // The restore happens only when both keys are present; onSaveInstanceState writes them
            // as a pair.
            if (savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition")) {
                savedGroupPosition = savedInstanceState.getInt("groupPosition");
                savedChildPosition = savedInstanceState.getInt("childPosition");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.agenda_single_day_view, container, false);
        listView = (ExpandableListView) root.findViewById(R.id.agendadaysexpandablelist);

        progressBar = (ProgressBar)root.findViewById(R.id.agenda_days_progress_large);
        balloonView = (TextView) root.findViewById(R.id.agenda_days_baloon);
        setHasOptionsMenu(true);
        // The scroll listener drives the floating time balloon.
        listView.setOnScrollListener(scrollListener);
        return root;
    }

    @Override
    public void onPause() {
        // Hides the balloon in case the delayed hide has not run yet.
        balloonView.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-reads the preference each time the menu is prepared, so the switch matches a value
        // changed elsewhere.
        useLocalTimeZone = Preferences.getChangeTimeZone(getContext());
        MenuItem itemTimezone = menu.findItem(R.id.timezone_local_switch);
        SwitchCompat localSwitch = (SwitchCompat) itemTimezone.getActionView().findViewById(R.id.timezoneSwitchForActionBar);
        TextView localSwitchLabel = (TextView) itemTimezone.getActionView().findViewById(R.id.timezone_local_switch_label);

        // The local-time switch is offered only when the session table carries UTC times, because
        // the adjustment depends on them.
        if (hasTsessionTable) {
            itemTimezone.setVisible(true);
        } else {
            itemTimezone.setVisible(false);
        }

        if(useLocalTimeZone) {
            localSwitch.setChecked(true);
        } else {
            localSwitch.setChecked(false);
        }

        // Redraws rows so the time strings follow the current mode.
        adapter.notifyDataSetChanged();

        localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the choice, then asks the parent pager to refresh. Color keys and
                // provider queries depend on the mode and are only computed during a load.
                if(isChecked) {
                    Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_actionbar_timezone), Toast.LENGTH_SHORT).show();
                    useLocalTimeZone = true;
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_event_timezone), Toast.LENGTH_SHORT).show();
                    useLocalTimeZone = false;
                }
                Preferences.setChangeTimeZone(getContext(), useLocalTimeZone);

                // The cast assumes this fragment is hosted by an AgendaDaysPagerFragment and
                // throws otherwise.
                AgendaDaysPagerFragment agendaDaysPagerFragment = (AgendaDaysPagerFragment)getParentFragment();
                agendaDaysPagerFragment.refreshAndResume();
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the creating thread and
     * delivers the load result back to it for view work.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Shallow copy: the table is new but the session lists are shared with
                // loadedSessions. copyDays, by contrast, builds new Conference objects.
                sessionsByDay = copySessions(loadedSessions);
                days = copyDays(unfilteredDays);

                // Setting the adapter again forces the list to rebuild from the freshly copied
                // fields.
                listView.setAdapter(adapter);
                // Every group is expanded, so flat scroll positions map straight onto sessions.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
                if (listView != null) {
                    // The selection is restored only when both saved indices fit the new data.
                    // They are then reset, so later loads do not jump back to the same spot.
                    if (savedGroupPosition >= 0 &&
                            savedGroupPosition < listView.getExpandableListAdapter().getGroupCount()){
                        if(savedChildPosition >= 0 &&
                                savedChildPosition < listView.getExpandableListAdapter().getChildrenCount(savedGroupPosition)){
                            listView.setSelectedGroup(savedGroupPosition);
                            listView.setSelectedChild(savedGroupPosition, savedChildPosition, true);
                            savedGroupPosition = -1;
                            savedChildPosition = -1;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                listView.setOnChildClickListener(childClickListener);
                // Swaps the spinner for the list once data is in place.
                progressBar.setVisibility(ProgressBar.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A null input gives null, which getGroupCount treats as zero groups. Each entry is copied
     * through the Conference copy constructor.
     */
    private static ArrayList<Conference> copyDays(ArrayList<Conference> days) {
        ArrayList<Conference> copy = null;
        if (days != null) {
            copy = new ArrayList<Conference>(days.size());

            for (Conference conf : days) {
                copy.add(new Conference(conf));
            }
        }

        return copy;
    }

    /**
     * A null input gives null; otherwise the result is a new table holding the same list
     * references.
     */
    private static Hashtable<Integer, ArrayList<SessionInfo>> copySessions(Hashtable<Integer, ArrayList<SessionInfo>> oldSessions) {
        Hashtable<Integer, ArrayList<SessionInfo>> newSessions = null;

        if (oldSessions != null) {
            newSessions = new Hashtable<Integer, ArrayList<SessionInfo>>(oldSessions.size());

            newSessions.putAll(oldSessions);

        }

        return newSessions;
    }

    private Runnable loadTask = new Runnable() {

        @Override
        public void run() {
            synchronized (loadLock) {
                // A detached fragment has no activity; the run then ends without taking the lock
                // or posting a message.
                final androidx.fragment.app.FragmentActivity act = getActivity();
                if (act == null) {
                    return;
                }

                // The read lock is shared per database name, so the lock and unlock calls must
                // stay paired on every path, including when an exception is thrown.
                ReentrantReadWriteLock readWriteLock = LockRegistry.getLock(congress.getCongress().getDbName());
                ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();

                readLock.lock();
                AppDatabase db = null;
                try {
                // The database is opened inside try, so the finally block releases it on any
                // exception before dropping the read lock.
                db = AppDatabase.getInstance(act, congress.getCongress().getDbName());
                SQLiteDatabase dbRead = db.getDatabase();

                ArrayList<ConferenceEntry> userEntries = PreferencesStore.getUserConferences(act, congress.getCongressId());
                // These flags are written on the load thread and read by the UI thread when rows
                // and the menu are drawn.
                hasTsessionTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), dbRead, "tsession");
                hasEventTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), dbRead, "event");

                int congressId = 0;

                // With no user entries nothing is reloaded. The fields keep any earlier values,
                // but message 1 is still sent.
                if (userEntries != null && userEntries.size() > 0) {
                    Conference conf = null;
                    ArrayList<SessionInfo> sessions = null;
                    congressId = congress.getCongress().getLocalId();

                    // unfilteredDays is refreshed only for a known page date; otherwise any
                    // earlier list stays.
                    if (pageDate != null) {
                        unfilteredDays = AgendaDataProvider.getConferencesAtDate(act, congressId, pageDate, userEntries, dbRead, timeZoneOffsetHours, useLocalTimeZone);
                    }

                    if (unfilteredDays != null) {
                        int toRemove = 0;
                        // Fresh maps for each load, so slots and sessions from an earlier page or
                        // mode do not carry over.
                        sessionColorIndexes = new HashMap<String, Integer>();
                        loadedSessions = new Hashtable<Integer, ArrayList<SessionInfo>>();

                        // days without sessions are removed, so later indices shift by toRemove
                        int dayCount = unfilteredDays.size();
                        // dayCount is fixed before any removal. With [A, B, C] and B having no
                        // sessions: A is stored at key 0; B is removed and toRemove becomes 1; C
                        // is read from index 1 and stored at key 1.
                        for (int i = 0; i < dayCount; i++) {
                            conf = unfilteredDays.get(i - toRemove);
                            int conferenceId = conf.getCode();

                            sessions = AgendaDataProvider.getConferenceSessions(act, conferenceId, pageDate, congressId, dbRead, timeZoneOffsetHours, useLocalTimeZone);

                            if (sessions != null) {
                                String sessionKey;
                                for (SessionInfo session : sessions) {
                                    if (session == null) {
                                        continue;
                                    }

                                    // The key must be built exactly as in getChildView: from UTC
                                    // times shifted to device time in local mode, or from raw
                                    // event times otherwise. The first session id per key wins.
                                    if(useLocalTimeZone && hasTsessionTable) {
                                        int colorIndex = session.getId();
                                        sessionKey = conferenceId
                                                + adjustTime(session.getStartTimeUtc(), timeZoneOffsetMillis)
                                                + adjustTime(session.getEndTimeUtc(), timeZoneOffsetMillis);
                                        if (!sessionColorIndexes.containsKey(sessionKey)) {
                                            sessionColorIndexes.put(sessionKey, colorIndex);
                                        }
                                    } else {
                                        sessionKey = conferenceId + session.getStartTime() + session.getEndTime();

                                        int colorIndex = session.getId();
                                        if (!sessionColorIndexes.containsKey(sessionKey)) {
                                            sessionColorIndexes.put(sessionKey, colorIndex);
                                        }
                                    }
                                }

                                loadedSessions.put(i - toRemove, sessions);
                            } else {
                                unfilteredDays.remove(i - toRemove);
                                toRemove++;
                            }

                            // The provider returns seconds; multiplying by 1000L keeps the product
                            // in long range.
                            dbTimeOffsetMillis = AgendaDataProvider.getTimeZoneOffset(act, dbRead) * 1000L;
                        }
                    }

                    // loadedDays is the same list object as unfilteredDays; the filter uses its
                    // size as the group count.
                    loadedDays = unfilteredDays;
                    unfilteredSessions = loadedSessions;
                }
                hasTsessionTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), dbRead, "tsession");
                hasEventTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), dbRead, "event");
                } finally {
                    if (db != null) {
                        db.release();
                    }
                    readLock.unlock();
                }

                // Sent after the lock is released, so the UI thread never waits on the database
                // lock.
                Message loadMsg = handler.obtainMessage();
                loadMsg.what = 1;
                handler.sendMessage(loadMsg);
            }
        }

    };

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the device default zone, adds millis and formats
     * the result back. For example, "2023-05-10 23:30:00" plus 3600000 gives "2023-05-11
     * 00:30:00". If parsing fails, time stays 0 and the epoch instant is formatted instead.
     */
    private String adjustTime(String timeStr, long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0;
        try {
            time = format.parse(timeStr).getTime();
            time += millis;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return format.format(time);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so a changed timezone preference or new data is picked up.
        if (pageDate != null) {
            new Thread(loadTask).start();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These values are -1 unless a session was clicked and no load has consumed the position
        // yet.
        outState.putInt("groupPosition", savedGroupPosition);
        outState.putInt("childPosition", savedChildPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The page number and date are stored as arguments, which onCreate reads back.
     */
    public static AgendaDayFragment newInstance(int num, String date) {
        AgendaDayFragment f = new AgendaDayFragment();

        Bundle args = new Bundle();
        args.putInt("page", num);
        args.putString("page_date", date);
        f.setArguments(args);

        return f;
    }

    public void loadAgenda() {
        // Runs the same task as onResume; loadLock makes overlapping calls run one after another.
        new Thread(loadTask).start();
    }


    /**
     * Reads the fragment's days and sessionsByDay fields directly. Group i of days pairs with key
     * i of sessionsByDay.
     */
    public class DaysAdapter extends BaseExpandableListAdapter implements Filterable {
        private LayoutInflater inflater;
        public DaysAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Throws if the group key or the child index is missing; callers pass positions the
            // list got from this adapter.
            return sessionsByDay.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getSessionId(int groupPosition, int childPosition) {
            return sessionsByDay.get(groupPosition).get(childPosition).getId();
        }

        /**
         * Every failure inside this method is caught and returns the row as it stands, so a
         * recycled row can keep the values of its previous session.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                try {
                    convertView = inflater.inflate(R.layout.agenda_days_list_elem, parent, false);
                } catch (Exception e) {
                    return convertView;
                }
            }

            TextView trackView;
            TextView startTimeView;
            TextView titleView;
            RobotoTextView placeView;
            RobotoTextView chairsView;
            ImageView personIcon;
            ImageView homeIcon;
            ImageView streamIcon;
            LinearLayout mainExpandableLayout;
            LottieAnimationView sessionOngoingIcon;
            LinearLayout mainLayoutTitle;
            try {

                mainExpandableLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
                mainLayoutTitle = (LinearLayout) convertView.findViewById(R.id.main_layout_title);

                trackView = (TextView) convertView.findViewById(R.id.sess_track);
                sessionOngoingIcon = (LottieAnimationView) convertView.findViewById(R.id.sess_elem_ongoing_icon);
                startTimeView = (TextView) convertView.findViewById(R.id.sess_start_time);
                titleView = (RobotoTextView) convertView.findViewById(R.id.session_elem_title);
                placeView = (RobotoTextView) convertView.findViewById(R.id.session_elem_place);
                chairsView = (RobotoTextView) convertView.findViewById(R.id.session_elem_chairs);
                personIcon = (ImageView) convertView.findViewById(R.id.session_elem_person_icon);
                homeIcon = (ImageView) convertView.findViewById(R.id.session_elem_home_icon);
                streamIcon = (ImageView) convertView.findViewById(R.id.session_elem_stream_icon);
            } catch(Exception e) {
                return convertView;
            }

            try {
                // Missing data yields a freshly inflated blank row instead of reusing convertView.
                if (sessionsByDay == null ||
                        sessionsByDay.get(groupPosition) == null ||
                        sessionsByDay.get(groupPosition).get(childPosition) == null) {
                    return inflater.inflate(R.layout.agenda_days_list_elem, parent, false);
                }

                int confID = days.get(groupPosition).getCode();
                SessionInfo session = sessionsByDay.get(groupPosition).get(childPosition);
                ArrayList<Track> tracks = session.getTracks();
                String timeString = "";

                if (tracks != null && tracks.size() > 0) {
                    try {
                        // The first track's text is tried as a color string. On failure its
                        // position picks a palette entry; for example, position 13 with 10 colors
                        // uses index 3.
                        trackView.setBackgroundColor(Color.parseColor(tracks.get(0).getText()));
                    } catch (Exception exc) {
                        trackView.setBackgroundColor(colors.getColor(tracks.get(0).getPosition() % colorCount, 0));
                    }
                } else {
                    trackView.setBackgroundColor(defaultColor);
                }

                String fromTimeStr = session.getStartTime();
                String toTimeStr = session.getEndTime();

                if (fromTimeStr != null) {
                    if(hasTsessionTable && useLocalTimeZone) {
                        fromTimeStr = adjustTime(session.getStartTimeUtc(), timeZoneOffsetMillis);
                    }
                    // Keeps the part between the space and the last colon. For example,
                    // "2023-05-10 08:30:00" gives "08:30", and the end time goes on a second line.
                    timeString += fromTimeStr.substring(fromTimeStr.indexOf(" ") + 1, fromTimeStr.lastIndexOf(":"));

                    if (toTimeStr != null) {
                        if(hasTsessionTable && useLocalTimeZone) {
                            toTimeStr = adjustTime(session.getEndTimeUtc(), timeZoneOffsetMillis);
                        }
                        timeString += "\n" + toTimeStr.substring(toTimeStr.indexOf(" ") + 1, toTimeStr.lastIndexOf(":"));
                    }
                }

                String sessionKey;
                // Rebuilds the slot key exactly as loadTask built it. Only the session registered
                // first for a slot gets white start-time text; later sessions in the same slot use
                // the background color.
                if(useLocalTimeZone && hasTsessionTable) {
                    sessionKey = confID
                            + adjustTime(session.getStartTimeUtc(), timeZoneOffsetMillis)
                            + adjustTime(session.getEndTimeUtc(), timeZoneOffsetMillis);
                } else {
                    sessionKey = confID + session.getStartTime() + session.getEndTime();
                }

                if (sessionColorIndexes.containsKey(sessionKey)) {
                    int colorIndex = sessionColorIndexes.get(sessionKey);
                    if (session.getId() == colorIndex) {
                        startTimeView.setTextColor(getActivity().getResources().getColor(R.color.white));
                    } else {
                        startTimeView.setTextColor(getActivity().getResources().getColor(R.color.new_holo_background));
                    }
                } else {
                    startTimeView.setTextColor(getActivity().getResources().getColor(R.color.white));
                }
                startTimeView.setText(timeString);

                ArrayList<Person> chairs = session.getChairs();
                String chairsString = "";
                // Blank names are skipped and the trailing separator is cut. The string is
                // rendered as HTML, so any markup in names is interpreted.
                if (null != chairs) {
                    for (Person p : chairs) {
                        String name = p.getName() + " " + p.getFamilyName();

                        if (name.trim().length() > 0) {
                            name += ", ";
                            chairsString += name;
                        }
                    }
                    if (chairsString.endsWith(", ")) {
                        chairsString = chairsString.substring(0, chairsString.length() - 2);
                    }
                    chairsView.setText(Html.fromHtml(chairsString));
                    chairsView.setVisibility(View.VISIBLE);
                    personIcon.setVisibility(View.VISIBLE);
                } else {
                    chairsView.setVisibility(View.GONE);
                    personIcon.setVisibility(View.GONE);
                }

                String place = session.getPlace();
                if (place == null || place.length() <= 0)
                    place = "";

                placeView.setText(Html.fromHtml(place));
                placeView.setVisibility(View.VISIBLE);

                // place is never null here after the reset above; the home icon tracks whether it
                // has text.
                if (place != null && place.length() > 0) {
                    homeIcon.setVisibility(View.VISIBLE);
                } else {
                    homeIcon.setVisibility(View.GONE);
                }

                Date tStart;
                Date tEnd;

                // In local mode the strings already hold device time. Otherwise event time is
                // moved by the database offset plus the device offset before comparing with now.
                if (hasTsessionTable && useLocalTimeZone) {
                    tStart = dateFormat.parse(fromTimeStr);
                    tEnd = dateFormat.parse(toTimeStr);
                } else {
                    tStart = dateFormat.parse(adjustTime(fromTimeStr, dbTimeOffsetMillis + timeZoneOffsetMillis));
                    tEnd = dateFormat.parse(adjustTime(toTimeStr, dbTimeOffsetMillis + timeZoneOffsetMillis));
                }

                // The icon shows when start <= now <= end, with both bounds inclusive.
                if (tStart.after(now) || tEnd.before(now)) {
                    sessionOngoingIcon.setVisibility(View.GONE);
                } else {
                    sessionOngoingIcon.setVisibility(View.VISIBLE);
                    sessionOngoingIcon.setAnimation(R.raw.clockpurpleanimation);
                }

                titleView.setText(session.getTitle());

                if(session.isArchived()) {
                    streamIcon.setVisibility(View.VISIBLE);
                } else {
                    streamIcon.setVisibility(View.GONE);
                }
                // Alternating backgrounds by child index within each group.
                if (childPosition % 2 == 0) {
                    mainLayoutTitle.setBackgroundColor(getResources().getColor(R.color.white));
                    mainExpandableLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    streamIcon.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    mainLayoutTitle.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
                    mainExpandableLayout.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
                    streamIcon.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
                }
                return convertView;
            } catch (Exception e) {
                return convertView;
            }
        }

        public int getChildrenCount(int groupPosition) {
            // Throws if sessionsByDay itself is null; before the first load the group count is
            // zero, so this is not reached then.
            if (sessionsByDay.get(groupPosition) != null) {
                return sessionsByDay.get(groupPosition).size();
            }

            return 0;
        }

        public Object getGroup(int groupPosition) {
            return days.get(groupPosition);
        }

        public int getGroupCount() {
            return (days != null) ? days.size() : 0;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.agenda_days_list_group_elem2, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.agenda_days_conf_group_name);
            TextView button = (TextView) convertView.findViewById(R.id.agenda_days_conf_group_info);

            try {
                title.setText(days.get(groupPosition).getLabel());
                // The conference code travels in the view tag to the click handler, which sends it
                // with the database name and congress id.
                button.setTag(days.get(groupPosition).getCode());
                button.setFocusable(false);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ConferenceDescriptionView.class);
                        i.putExtra("conference_id", (Integer) v.getTag());
                        i.putExtra("db_name", congress.getCongress().getDbName());
                        i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, congress.getCongressId());
                        startActivity(i);
                    }
                });
            } catch (Exception e) {}
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        public Filter getFilter() {
            // A single filter instance is created lazily and reused.
            if (filter == null) {
                filter = new SessionFilter();
            }
            return filter;
        }
    }

    /**
     * Filters the session table by text. Group keys stay the same as in the unfiltered table, and
     * the group list is untouched.
     */
    class SessionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                Hashtable<Integer, ArrayList<SessionInfo>> filterCopy = new Hashtable<Integer, ArrayList<SessionInfo>>();
                // Assumes loadedDays and unfilteredSessions come from the same load, so each index
                // has a list.
                for (int i = 0; i < loadedDays.size(); i++) {
                    ArrayList<SessionInfo> filtered = new ArrayList<SessionInfo>();
                    for (SessionInfo session : unfilteredSessions.get(i)) {
                        if (session.getTitle().trim().toUpperCase().contains(constraint.toString().toUpperCase()) ||
                                (session.getPlace() != null &&
                                        session.getPlace().trim().toUpperCase().contains(constraint.toString().toUpperCase()))) {
                            SessionInfo copySession = null;
                            // In local mode the copy keeps the UTC fields and zone data that
                            // getChildView needs for adjusting times.
                            if(hasTsessionTable && useLocalTimeZone){
                                copySession = new SessionInfo(session.getId(), session.getStartTime(),
                                        session.getEndTime(), session.getChairs(),
                                        session.getPlace(), session.getTracks(),
                                        session.getTitle(), session.getStartTimeUtc(),
                                        session.getEndTimeUtc(), session.getTimeZone(),
                                        session.getTimeZoneOffset());
                            } else {
                                copySession = new SessionInfo(session.getId(), session.getStartTime(),
                                        session.getEndTime(), session.getChairs(),
                                        session.getPlace(), session.getTracks(),
                                        session.getTitle());
                            }


                            // Duplicates are dropped according to SessionInfo.equals.
                            if (!filtered.contains(copySession)) {
                                filtered.add(copySession);
                            }
                        }
                    }
                    filterCopy.put(i, filtered);
                }
                results.values = filterCopy;
                // The count is the number of groups, not matched sessions.
                results.count = filterCopy.size();
            } else {
                // An empty or null constraint restores the full table unchanged.
                results.values = unfilteredSessions;
                results.count = unfilteredSessions.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Also replaces loadedSessions, so both names point to the displayed table until the
            // next load rebuilds them.
            sessionsByDay = (Hashtable<Integer, ArrayList<SessionInfo>>)results.values;
            loadedSessions = sessionsByDay;

            adapter.notifyDataSetChanged();
        }
    }

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            // Reads from the displayed table, so the id is correct under an active filter.
            int sessionId = adapter.getSessionId(groupPosition, childPosition);

            androidx.fragment.app.FragmentActivity parentActivity = getActivity();

            // The detail opens only when the activity implements FragmentHost; otherwise the click
            // just records the position.
            if (parentActivity instanceof FragmentHost) {
                SessionEventsFragment detailFragment = SessionEventsFragment.newInstance(sessionId, R.id.agenda_details_fragment);

                ((FragmentHost)parentActivity).replaceFragment(R.id.agenda_details_fragment, detailFragment, 0, "Child");
            }

            // Stores the first visible row, not the clicked one, so the list scroll is restored
            // after the next load. Returning false leaves default click handling in place.
            long packedPos = listView.getExpandableListPosition(listView.getFirstVisiblePosition());
            savedGroupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
            savedChildPosition = ExpandableListView.getPackedPositionChild(packedPos);

            return false;
        }

    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        Runnable hideBalloon = new Runnable() {
            public void run() {
                balloonView.setVisibility(View.GONE);
            }
        };

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                // A packed position with child -1 is a group header, which has no session time, so
                // the balloon is hidden.
                long packedPos = listView.getExpandableListPosition(firstVisibleItem);
                int group = ExpandableListView.getPackedPositionGroup(packedPos);
                int child = ExpandableListView.getPackedPositionChild(packedPos);

                if (group < 0 || child < 0) {
                    balloonView.setVisibility(View.GONE);
                    return;
                }

                // Uses the displayed table, so the balloon follows filtered results.
                SessionInfo session = sessionsByDay.get(group).get(child);
                String timeString = "";
                String startString = session.getStartTime();
                String endString = session.getEndTime();

                if (startString != null) {
                    if(hasTsessionTable && useLocalTimeZone){
                        startString = adjustTime(session.getStartTimeUtc(), timeZoneOffsetMillis);
                    }

                    timeString += startString.substring(startString.indexOf(" ") + 1,
                            startString.lastIndexOf(":"));
                    if (endString != null) {
                        if(hasTsessionTable && useLocalTimeZone){
                            endString = adjustTime(session.getEndTimeUtc(), timeZoneOffsetMillis);
                        }

                        timeString += "\n" + endString.substring(endString.indexOf(" ") + 1,
                                endString.lastIndexOf(":"));
                    }
                }

                // At the very first session the balloon is moved down 30dp; elsewhere it sits with
                // no margin.
                if (group == 0 && child == 0) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(balloonView.getLayoutParams());
                    params.setMargins(0, (int)TimeUtils.dpToPixels(30, getActivity()), 0, 0);
                    balloonView.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(balloonView.getLayoutParams());
                    params.setMargins(0, 0, 0, 0);
                    balloonView.setLayoutParams(params);
                }

                balloonView.setText(timeString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle schedules a hide after one second. Fling or touch cancels any pending hide and
            // shows the balloon again.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.postDelayed(hideBalloon, 1000);
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                handler.removeCallbacks(hideBalloon);
                balloonView.setVisibility(View.VISIBLE);
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                handler.removeCallbacks(hideBalloon);
                balloonView.setVisibility(View.VISIBLE);
            }
        }
    };

}
