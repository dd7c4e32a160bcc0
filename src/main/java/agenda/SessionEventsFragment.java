/*
 * Shows one agenda session as a list: a header row with the title, times, place, chairs,
 * abstract/description toggle, planner button and rating controls, followed by one row per event
 * in the session, and an optional video stream player above the list. onCreate reads the arguments
 * and builds the adapter, and onCreateView starts loadRunnable on a new thread. That thread
 * queries the congress database under the congress read lock and fills shared fields:
 * sessionDetails, sessionEvents, sessionPresenters, plannerStatus, speakers and the stream info.
 * It then posts message 5 to the handler, which creates the player, attaches the adapter and
 * reveals the list. The adapter maps list position 0 to the header and position i to index i-1 of
 * both sessionEvents and sessionPresenters. Player position and play state are captured in onPause
 * and onSaveInstanceState, restored into fields, and applied when the loaded message creates the
 * player.
 */
package agenda;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.MainActivity;
import app.common.NavigationSpan;
import app.common.TextSpanData;
import app.common.TimeUtils;
import database.AppDatabase;
import dialogs.NicknameDialog;
import app.stands.NoticeDialog;
import app.stands.RateDialog;
import app.congress2.LockRegistry;
import data.congress.Congress;
import navigation.FragmentHost;
import app.network.NetworkUtils;
import app.session.Person;
import app.alarm.CalendarHelper;
import app.planner.PlannerActivityProvider;
import app.links.LinkName;
import app.player.PlayerFactory;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;
import ratings.RatingStore;
import app.agenda.AgendaDataProvider;
import app.agenda.Event;
import app.agenda.SessionDetails;
import app.agenda.SessionEvent;
import app.stats.SessionStatsTask;
import app.streaming.StreamInfo;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

/**
 * Class displays session event list and session details.
 *
 */
public class SessionEventsFragment extends ActionBarCongressFragment implements RateDialog.RatingListener, NoticeDialog.CalendarTarget {

    /**
     * Puts the session id into the argument bundle, and the detail container id only when it is
     * non-zero. For example, newInstance(42, 0) stores only session_id=42, so onCreate leaves
     * detailId at its field default, R.id.agenda_days_fragment.
     */
    public static SessionEventsFragment newInstance(int sessionId, int detailId) {
        SessionEventsFragment f = new SessionEventsFragment();

        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);
        if (detailId != 0) {
            args.putInt("detail_id", detailId);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Decided by the loader: DENIED when the session's conference is not among the user's
     * scheduled conferences, ADDED when it is and the session is already planned, and ALLOWED
     * otherwise. The value picks the planner button's text and icon and the action its click
     * performs.
     */
    public enum PlannerStatus{ALLOWED, DENIED, ADDED}

    private ListView listView;
    private DateFormat dateFormat;
    private SessionEventsAdapter adapter;
    private Context context;

    /**
     * Stays null until loadRunnable finishes. The adapter is attached only after that, so
     * buildInfoView never switches on a null value. It is changed later by planner button clicks
     * and by handler message 0.
     */
    private PlannerStatus plannerStatus;
    private SessionDetails sessionDetails;
    private ImageButton rateButton;
    private int sessionId;
    private String startTimeText;
    private String endTimeText;
    /**
     * Boxed preference value read in onCreate. It is auto-unboxed in the hasEventTable &&
     * useLocalTime checks, which evaluate it only when the table flag is true.
     */
    private Boolean useLocalTime;
    /**
     * True when the tsession table has UTC start times, as reported by
     * AgendaDataProvider.hasStartTimeUtc. Together with useLocalTime it selects converted times
     * for the header, and on its own it adds a local-time line in addToCalendar.
     */
    private boolean hasTsessionTable;
    private TextView rateText;
    private TextView novText;
    private LinearLayout statsView;

    /**
     * sessionEvents and sessionPresenters are parallel lists: the Event at index k holds the full
     * details of the SessionEvent at index k. sessionPresenters stays null when the session has no
     * events.
     */
    private ArrayList<SessionEvent> sessionEvents;
    private ArrayList<Event> sessionPresenters;
    private ProgressBar progressBar;

    /**
     * A value of -1 means there is no position to restore. The field is set when scrolling stops
     * and from the saved "last_index", and it is applied once the loaded message attaches the
     * adapter.
     */
    private int lastVisibleIndex = -1;

    /**
     * Codes 5 and 6 are kept distinct from the codes 0 to 4, which the handler also handles.
     */
    private final int loadedMessageWhat = 5;
    private final int offlineMessageWhat = 6;
    private Handler handler;
    private Runnable loadRunnable;
    /**
     * Container that receives EventDescriptionFragment on a row click. It is replaced by the
     * "detail_id" argument when one was given.
     */
    private int detailId = R.id.agenda_days_fragment;

    protected boolean showDetails = true;
    private RelativeLayout streamPlaceholder;
    private PlayerView playerView;
    private StreamInfo session;
    private boolean hasEventTable = false;
    /**
     * Only holder of the player in this fragment. onDestroyView swaps it for an empty reference,
     * so later null checks on get() skip the released player.
     */
    private WeakReference<com.google.android.exoplayer2.ExoPlayer> playerRef;
    private List<Person> speakers;
    /**
     * playWhenReady and seekPosition carry player state across pauses and recreation. They are
     * applied to a new player in the loaded-message branch of the handler.
     */
    private boolean playWhenReady = false;
    private boolean streamAvailable;
    private boolean unusedFlag = false;
    private long seekPosition = 0;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Builds the three collaborators used across the lifecycle: the row click listener, the
     * background loader and the handler. new Handler() with no argument binds to the Looper of the
     * thread constructing the fragment, and loaded-data UI work runs there.
     */
    public SessionEventsFragment() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) return; // row 0 is the session header, not an event
                // Row position i maps to sessionEvents index i-1 through getEventId. For example,
                // tapping the second row (i=1) opens the first event.
                int eventId = adapter.getEventId(i);

                androidx.fragment.app.FragmentActivity a = getActivity();
                // The detail fragment is placed only when the host activity implements
                // FragmentHost. With any other host the tap does nothing.
                if (a instanceof FragmentHost){
                    EventDescriptionFragment fragment = EventDescriptionFragment.newInstance(eventId);
                    FragmentHost f = (FragmentHost)a;
                    f.replaceFragment(detailId, fragment, 0, "Child");
                }
            }
        };
        // Runs on the thread started in onCreateView. It must not touch views: every result is
        // stored in fields and handed over through the handler.
        this.loadRunnable = new Runnable() {
            @Override
            public void run() {
                Context context = SessionEventsFragment.this.getActivity();
                // A detached fragment has no activity, so loading stops before the lock is taken
                // or the database is opened.
                if (context == null) {
                    return;
                }

                Context ctxt = context.getApplicationContext();

                // The read lock for this congress name is held across every query below and
                // released only after database.close(). Any writer using the same registry lock
                // waits until this load ends.
                ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongressData().getName()).readLock();
                readLock.lock();
                AppDatabase database = AppDatabase.getInstance(ctxt,congress.getCongressData().getName());

                SQLiteDatabase db = database.getDatabase();
                // The stream lookup runs only when the session_videostream table exists. Otherwise
                // session stays null, and the handler hides both the player and the placeholder.
                streamAvailable = PlannerActivityProvider.tableExists("session_videostream", ctxt, db);
                if (streamAvailable){
                    session = AgendaDataProvider.getSessionVideoStream(ctxt,sessionId,db);
                }

                Log.i("SessionEventListView", "sess id " + sessionId);

                sessionDetails = AgendaDataProvider.getSessionDetails(ctxt, sessionId, db);
                if (sessionDetails != null && sessionDetails.getAbstract() != null) {
                    // Only the literal "<br />" tag becomes a newline. Other markup in the
                    // abstract and description is left as stored, and both are later shown as
                    // plain text.
                    String abstract1 = sessionDetails.getAbstract().replaceAll("<br />", "\n");
                    sessionDetails.setAbstract(abstract1);
                }
                if (sessionDetails != null && sessionDetails.getDescription() != null) {
                    String description1 = sessionDetails.getDescription().replaceAll("<br />", "\n");
                    sessionDetails.setDescription(description1);
                }

                speakers = AgendaDataProvider.getSessionSpeakers(ctxt, sessionId, db);

                // Tags crash reports with the session that was last opened.
                FirebaseCrashlytics.getInstance().setCustomKey("visited_session",sessionId);

                ArrayList<ConferenceEntry> scheduledConfs = PreferencesStore.getUserConferences(ctxt, congress.getCongressId());

                // findConferenceId returns -1 when the session's conference is not among the
                // user's scheduled conferences, which yields DENIED. Otherwise the stored planner
                // entry decides between ADDED and ALLOWED.
                if (PlannerActivityProvider.findConferenceId(ctxt, sessionId, scheduledConfs,db) != -1) {

                    if (PlannerActivityProvider.isSessionPlanned(ctxt, sessionId, congress.getCongressId())) {
                        plannerStatus = PlannerStatus.ADDED;
                    } else {
                        plannerStatus = PlannerStatus.ALLOWED;
                    }
                } else {
                    plannerStatus = PlannerStatus.DENIED;
                }

                sessionEvents = AgendaDataProvider.getSessionEvents(ctxt, sessionId, db);
                if (sessionEvents != null && sessionEvents.size() > 0) {
                    // Loads the full Event for each SessionEvent in order, so
                    // sessionPresenters.get(k) matches sessionEvents.get(k). The list is created
                    // on the first iteration, so it stays null when there are no events.
                    for (SessionEvent event : sessionEvents) {

                        if (sessionPresenters == null) sessionPresenters = new ArrayList<>(sessionEvents.size());
                        Event ee = AgendaDataProvider.getEventDetailsFull(ctxt, event.getId(),db);
                        sessionPresenters.add(ee);
                    }
                }

                // These flags choose, in the adapter and in addToCalendar, whether UTC columns are
                // converted to local time for sessions and for events.
                hasTsessionTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), db, "tsession");
                hasEventTable = AgendaDataProvider.hasStartTimeUtc(getActivity(), db, "event");
                // The database is closed before the lock is released, and the UI message is sent
                // only afterwards. When the handler runs, every field above is already set.
                database.close();
                readLock.unlock();

                Message msg = handler.obtainMessage();
                msg.what = loadedMessageWhat;
                handler.sendMessage(msg);
            }
        };
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after the fragment has detached are dropped, because
                // getActivity, getString and the views would no longer be usable.
                if (getActivity() == null) { //check if fragment is attached to activity, else return
                    return;
                }

                switch (msg.what) {
                    case 0: {
                        // The message carries an "action" string: "add" stores the session in the
                        // planner and "delete" removes it. plannerStatus changes only when the
                        // store call reports success, and the list is then refreshed so the header
                        // button is rebound.
                        Bundle data = msg.getData();
                        String action = data.getString("action");

                        if (action.equals("add")) {
                            if (PlannerActivityProvider.saveSessionPref(congress.getCongressId(), sessionId, context)) {
                                plannerStatus = PlannerStatus.ADDED;
                            }
                        } else if (action.equals("delete")) {
                            if (PlannerActivityProvider.removeSessionPref(congress.getCongressId(), sessionId, context)) {
                                plannerStatus = PlannerStatus.ALLOWED;
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                    break;

                    case 1:
                        Toast.makeText(getActivity(), "Fill out credentials form in application settings" +
                                "or incorrect credentials was entered.", Toast.LENGTH_SHORT).show();
                        break;

                    case 3:
                        Toast.makeText(getActivity(), "Please try again, server connection error!", Toast.LENGTH_SHORT).show();

                    case 2:
                        Toast.makeText(getActivity(), "You are not registered for this conference.\n" +
                                "You cannot add to planner.", Toast.LENGTH_SHORT).show();
                        break;

                    case 4:
                        Toast.makeText(getActivity(), "You have scheduled this conference earlier.", Toast.LENGTH_SHORT).show();
                        break;

                    // Runs once the loader has filled the fields. It sets up the stream area,
                    // attaches the adapter and swaps the progress bar for the list.
                    case loadedMessageWhat:
                        if (session!=null) {
                            // When PlayerFactory returns no player for this stream, the
                            // placeholder is shown instead. Tapping it opens the stream link with
                            // ACTION_VIEW in another app, and a toast is shown if no app can
                            // handle it.
                            playerRef = new WeakReference<>(PlayerFactory.createPlayer(getContext(),session));
                            if (playerRef.get() == null) {
                                streamPlaceholder.setVisibility(View.VISIBLE);
                                playerView.setVisibility(View.GONE);
                                streamPlaceholder.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(session.getStreamLink()));
                                            startActivity(webIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getContext(), "No application can handle this request." +
                                                    " Please install a webbrowser", Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                if (playerRef.get() != null) {
                                    // The new player resumes at the position and play state saved
                                    // in onPause or restored from the saved state. For a fresh
                                    // view these are 0 and false.
                                    playerRef.get().seekTo(seekPosition);
                                    playerRef.get().setPlayWhenReady(playWhenReady);
                                    playerView.setPlayer(playerRef.get());
                                    streamPlaceholder.setVisibility(View.GONE);
                                    playerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }else{
                            streamPlaceholder.setVisibility(View.GONE);
                            playerView.setVisibility(View.GONE);
                        }

                        // The adapter is attached only now. Before this point getCount would
                        // return 0, because sessionDetails is still null.
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // The saved scroll position is reapplied only when it is not beyond the
                        // row count. For example, lastVisibleIndex 3 with 5 rows selects row 3.
                        if (lastVisibleIndex >= 0 && (adapter.getCount() >= lastVisibleIndex)) {
                            listView.setSelection(lastVisibleIndex);
                        }

                        listView.setOnItemClickListener(itemClickListener);
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        // For a stream whose behaviour is NATIVE in landscape, the player is
                        // stretched to fill its parent and the list is hidden. In every other case
                        // the list stays visible.
                        if(session == null || session.getBehaviour()!= LinkName.NATIVE){
                            listView.setVisibility(View.VISIBLE);
                        }else {
                            if (getActivity() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                playerView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case offlineMessageWhat:
                        Toast.makeText(getActivity(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pattern used to parse session times in addToCalendar. It uses the device's default
        // locale and time zone, so the parsed millis are local to the device.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored so that the planner save and remove calls in the handler and the adapter have a
        // context. It is the activity at onCreate time.
        context = this.getActivity();
        // Created before any view exists and attached to the list only when the loaded message
        // arrives.
        adapter = new SessionEventsAdapter(this.getActivity());
        useLocalTime = Preferences.getChangeTimeZone(this.getContext());

        Bundle args = this.getArguments();
        // sessionId stays 0 when "session_id" is absent, and detailId keeps its field default when
        // "detail_id" is absent (newInstance omits it for 0).
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("session_id")) {
                sessionId = args.getInt("session_id");
            }
            if (args.containsKey("detail_id")) {
                detailId = this.getArguments().getInt("detail_id");
            }
        }
    }

    /**
     * Called when the instance of menu should be overridden.
     * This method inflates the base menu.
     * @param menu	menu object
     * @param inflater	menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Context ctx = this.getActivity().getApplicationContext();
        inflater.inflate(R.menu.event_menu, menu);

        // The notes item always shows. It opens NotesFragmentActivity for this session, with type
        // "session", the session id and fromDrawer=false.
        MenuItem menuNotes = menu.findItem(R.id.event_menu_notes);
        menuNotes.setVisible(true);
        menuNotes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
                intent.putExtra("type", "session");
                intent.putExtra("id", sessionId);
                intent.putExtra("fromDrawer", false);
                startActivity(intent);
                return true;
            }
        });
        //If chat is enabled we should also show it in menu
        final Congress c = this.congress.getCongressData();
        // The chat item is shown only when the congress settings contain "s_chat" equal to "true",
        // ignoring case.
        if (c.getSettings() != null && c.getSettings().containsKey("s_chat") && c.getSettings().get("s_chat").equalsIgnoreCase("true")){
            MenuItem menuItem = menu.findItem(R.id.event_menu_chat);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Chat needs a connection. A stored nickname and uuid open the chat directly
                    // through a ChatHost activity, and if either is missing a NicknameDialog is
                    // shown first. The click counts as handled in every branch.
                    if(NetworkUtils.isOnline(getActivity().getApplicationContext())){
                        SharedPreferences sp = PreferencesStore.getChatSettings(
                                SessionEventsFragment.this.getActivity().getApplicationContext());
                        final String nickname = PreferencesStore.getUserNickname(sp);
                        String uuid = PreferencesStore.getUserUuid(sp);

                        if (nickname != null && uuid != null) {
                            androidx.fragment.app.FragmentActivity a = getActivity();
                            if (a!=null && a instanceof NicknameDialog.ChatHost) {
                                ((NicknameDialog.ChatHost) a).openChat(nickname, congress.getCongressId(),"session",sessionId);
                            }
                        } else {
                            androidx.fragment.app.FragmentManager fm = SessionEventsFragment.this.getParentFragmentManager();
                            final NicknameDialog f= NicknameDialog.newInstance(congress.getCongressId(),"session",sessionId);
                            f.show(fm, "fragment_chat_nickname");
                        }
                        return true;
                    }else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.chat_requires_internet_connection, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called when layout should be created.
     *
     * @param inflater	default layout inflater
     * @param container	view group to inflate
     * @param savedInstanceState	state bundle
     * @return	created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.session_events_view, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);

        playerView = v.findViewById(R.id.session_stream_player);
        playerView.setControllerAutoShow(true);

        streamPlaceholder= v.findViewById(R.id.session_stream_placeholder);

        listView = v.findViewById(R.id.sessioneventslist);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)  {
                // State 0 is AbsListView.OnScrollListener.SCROLL_STATE_IDLE, so the first visible
                // row is recorded only when scrolling stops, not on every frame.
                if (scrollState == 0) {
                    lastVisibleIndex = view.getFirstVisiblePosition();
                }
            }
        });

	    // Lets the list take part in nested scrolling with its parent views.
	    androidx.core.view.ViewCompat.setNestedScrollingEnabled(listView, true);

        progressBar = v.findViewById(R.id.session_events_progress_large);

        AnimationHelper.startAnimation(listView, 1, 100);
        AnimationHelper.startAnimation(progressBar, 2, 50);
        // Every view creation starts a fresh load. Results return through the handler built in the
        // constructor, so the list appears only after that message.
        Thread was = new Thread(loadRunnable);
        was.start();
        return v;
    }

    /**
     * Stops and releases the player and drops the reference so a later message cannot reuse it.
     */
    @Override
    public void onDestroyView() {
        if (playerRef != null && playerRef.get() != null) {
            playerRef.get().stop();
            playerRef.get().release();
            playerRef = new WeakReference<>(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses playback and records the position, so a player created by a later loaded message
        // resumes from the same point.
        if (playerRef != null && playerRef.get()!=null) {
            playerRef.get().setPlayWhenReady(false);
            seekPosition = playerRef.get().getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // "last_index" is saved only once the adapter is attached. The player values fall back to
        // false and 0 when there is no live player.
        if (listView != null && listView.getAdapter() != null) {
            savedInstanceState.putInt("last_index", listView.getFirstVisiblePosition());
        }
        savedInstanceState.putBoolean("playWhenReady", (playerRef != null && playerRef.get() != null)?playerRef.get().getPlayWhenReady():false);
        savedInstanceState.putLong("seekTo",(playerRef != null && playerRef.get() != null)?playerRef.get().getCurrentPosition():0);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores player state into fields. These lifecycle callbacks run on the main thread
        // before the queued loaded message is handled there, so the values are in place when the
        // player is created.
        if (savedInstanceState != null) {
            playWhenReady = savedInstanceState.getBoolean("playWhenReady",false);
            seekPosition = savedInstanceState.getLong("seekTo",0);
        }
    }

    @Override
    public void onRatingSubmitted(androidx.fragment.app.DialogFragment dialog) {

        // Reads the stored stats for this session. When stats exist, the header shows either the
        // thank-you text or the vote count with the average to two decimals (4.3333 shows as
        // "4.33"). It also hides the rate button, blocks further rating on the dialog and closes
        // it. Without stats the dialog stays open. The views are the ones bound by the latest
        // buildInfoView call.
        RateStatModel model = RatingStore.readSessionStats(this.getActivity(),this.congress.getCongressId(),sessionId);

        if (model!=null){
            if (RatingStore.isHideResults(this.getActivity(),this.congress)){
                novText.setText("Thank you!");
                rateText.setText("Voted");
            }else {
                novText.setText(String.valueOf(model.getNov()));
                rateText.setText(String.format("%1$.2f", model.getAvg()));
            }
            this.rateButton.setVisibility(View.GONE);
            this.statsView.setVisibility(View.VISIBLE);

            if (dialog instanceof RateDialog) ((RateDialog)dialog).canRate = false;

            if (adapter != null) adapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    /**
     * Builds the calendar text from a line with the stored times and, when hasTsessionTable is
     * set, a second line with local times; the local times also replace startTimeText and
     * endTimeText for parsing. The stream link and the description follow. Both times are parsed
     * with dateFormat into millis and left null when parsing fails. Finally the dialog tagged
     * "Dialog" is dismissed, which is the tag the planner button uses for NoticeDialog.
     */
    public void addToCalendar() {
        startTimeText = sessionDetails.getStartTime();
        endTimeText = sessionDetails.getEndTime();
        String fullDescription = "";
        if (startTimeText != null) {
            fullDescription += getString(R.string.add_to_cal_eventtz) + startTimeText;
        }
        if (endTimeText != null) {
            fullDescription += " - " + endTimeText + "\n";
        }
        if (hasTsessionTable) {
            startTimeText = TimeUtils.toLocalTime(sessionDetails.getStartTimeUtc());
            endTimeText = TimeUtils.toLocalTime(sessionDetails.getEndTimeUtc());
            fullDescription += getString(R.string.add_to_cal_localtz) + startTimeText + " - " + endTimeText + "\n";
        }
        String videoLink = "";
        if (session!=null) {
            videoLink = session.getStreamLink() + "\n";
        }
        Long startTime = null;
        Long endTime = null;
        try {
            startTime = dateFormat.parse(startTimeText).getTime();
            endTime = dateFormat.parse(endTimeText).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarHelper.addEvent(sessionDetails.getTitle(), fullDescription + videoLink + sessionDetails.getDescription(),
                sessionDetails.getLocation(), startTime, endTime, this.getActivity());
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) this.getParentFragmentManager().findFragmentByTag("Dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dismissDialog() {
        // Looks up the same "Dialog" tag that the planner button uses for NoticeDialog and
        // dismisses the dialog if it is still shown.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) this.getParentFragmentManager().findFragmentByTag("Dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the scroll position saved in onSaveInstanceState. The loaded message applies it
        // once rows exist.
        if (savedInstanceState != null && savedInstanceState.containsKey("last_index")) {
            lastVisibleIndex = savedInstanceState.getInt("last_index");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * List adapter for the header plus the event rows. All data comes from the fragment's fields,
     * and the adapter returns no rows until sessionDetails is loaded.
     */
    private class SessionEventsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Whether the header currently shows the full description instead of the abstract. It
         * lives in the adapter, so a rebuilt header row keeps the state.
         */
        boolean expanded = false;
        /**
         * Planner button handler. With ALLOWED it stores the session, sends a stats event with
         * action 1 when the congress setting "stats" is "on", switches the button to remove, and
         * then follows the add-to-calendar preference. With ADDED it removes the session, sends
         * action 2 and switches back. With DENIED nothing happens.
         */
        View.OnClickListener addButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = SessionEventsFragment.this.getActivity().getApplicationContext();

                switch (plannerStatus) {
                    case ALLOWED:
                        // canAddToPlanner performs the save itself. When it fails, the status, the
                        // button and the calendar prompt are all left unchanged.
                        if (canAddToPlanner()) {
                            final Congress congress = SessionEventsFragment.this.congress.getCongressData();
                            if (congress.getSettings() != null && congress.getSettings().containsKey("stats") && congress.getSettings().get("stats").equals("on")) {
                                String stat = SessionStatsTask.buildStatsQuery(congress.getId(), sessionId, "ses", 1, PreferencesStore.getOrCreateStatsUuid(context, congress.getName()));
                                new SessionStatsTask(context).execute(congress.getName(), stat);
                            }

                            plannerStatus = PlannerStatus.ADDED;
                            Button but = (Button) v;
                            but.setText(getString(R.string.session_event_list_view_del_from_planner));
                            but.setCompoundDrawablesWithIntrinsicBounds(
                                    SessionEventsFragment.this.getResources().getDrawable(R.drawable.del_from_planer),
                                    null, null, null);

                            String s = Preferences.getAddToCalSetting(SessionEventsFragment.this.getActivity());

                            // A preference equal to R.string.zero asks through NoticeDialog, shown
                            // under the "Dialog" tag that addToCalendar and dismissDialog later
                            // look up. R.string.one adds the event directly, and any other value
                            // skips the calendar.
                            if (s.equals(getString(R.string.zero))) {
                                NoticeDialog.newInstance(SessionEventsFragment.this).show(SessionEventsFragment.this.getActivity().getSupportFragmentManager(), "Dialog");
                            } else if (s.equals(getString(R.string.one))) {
                                   addToCalendar();
                            }

                            // Applies only when the activity also hosts agenda_details_fragment
                            // and implements FragmentHost. The details pane's empty-text view is
                            // hidden then.
                            if (SessionEventsFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_details_fragment) != null) {
                                if (SessionEventsFragment.this.getActivity() instanceof FragmentHost) {
                                    TextView emptyText = (TextView) SessionEventsFragment.this.getActivity().findViewById(R.id.detailsemptytext);

                                    emptyText.setVisibility(View.INVISIBLE);
                                }
                            }

                        }

                        break;

                    case ADDED:
                        // canRemoveFromPlanner performs the removal itself. The status flips back
                        // to ALLOWED only when it succeeds.
                        if (canRemoveFromPlanner()) {
                            final Congress congress = SessionEventsFragment.this.congress.getCongressData();
                            if (congress.getSettings() != null && congress.getSettings().containsKey("stats") && congress.getSettings().get("stats").equals("on")) {
                                String stat = SessionStatsTask.buildStatsQuery(congress.getId(), sessionId, "ses", 2, PreferencesStore.getOrCreateStatsUuid(context, congress.getName()));
                                new SessionStatsTask(context).execute(congress.getName(), stat);
                            }

                            plannerStatus = PlannerStatus.ALLOWED;
                            Button but = (Button) v;
                            but.setText(getString(R.string.session_event_list_view_add_to_planner));
                            but.setCompoundDrawablesWithIntrinsicBounds(
                                    SessionEventsFragment.this.getResources().getDrawable(R.drawable.add_to_planer),
                                    null, null, null);
                        }

                        break;
                }
            }
        };

        public SessionEventsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Despite the name, this call changes the stored planner entry and returns whether the
         * removal succeeded. canAddToPlanner does the same for saving.
         */
        private boolean canRemoveFromPlanner() {
            return PlannerActivityProvider.removeSessionPref(congress.getCongressId(), sessionId, context);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three values returned by getItemViewType (0 header, 1 event, 2
            // block), so that recycled rows are handed back only to views of the same kind.
            return 3;
        }

        private boolean canAddToPlanner() {
            return PlannerActivityProvider.saveSessionPref(congress.getCongressId(), sessionId, context);
        }

        private View buildBlockView(int position, View convertView) {
            // Row positions are shifted by one because position 0 is the header.
            SessionEvent event = sessionEvents.get(position - 1);

            View v = convertView;

            if (convertView == null) {
                v = inflater.inflate(R.layout.session_block_list_elem, null);
            }

            TextView startTimeView = v.findViewById(R.id.session_event_start_time);
            TextView titleView = v.findViewById(R.id.session_event_elem_title);

            String time = "";
            String startTime= event.getStartTime(), endTime = event.getEndTime();
            // Keeps the text from the first space up to the last colon. A value ending in "
            // 09:30:00" gives "09:30", and the end time is appended on a second line the same way.
            // When hasEventTable and useLocalTime are both set, the UTC columns are converted
            // first.
            if (!(startTime == null || startTime.length() <= 0)) {
                if (hasEventTable && useLocalTime) {
                    startTime = TimeUtils.toLocalTime(event.getStartTimeUtc());
                }
                time+= startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
                if (endTime != null) {
                    if (hasEventTable && useLocalTime) {
                        endTime = TimeUtils.toLocalTime(event.getEndTimeUtc());
                    }
                    time+= "\n" + endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
                }
            }
            startTimeView.setText(time);

            titleView.setText(event.getTitle());

            return v;
        }

        /**
         * Builds a regular event row: the time range cut as in buildBlockView, the title, a stream
         * indicator taken from the matching Event's isPinned flag, and speakers and authors lines
         * shown only when the congress settings enable them.
         */
        private View buildEventView(int position, View convertView) {
            SessionEvent event = sessionEvents.get(position - 1);

            View v = convertView;

            if (convertView == null) {
                v = inflater.inflate(R.layout.session_event_list_elem, null);
            }

            TextView startTimeView = v.findViewById(R.id.session_event_start_time);
            RobotoTextView titleView = v.findViewById(R.id.session_event_elem_title);
	        RobotoTextView authorsView = v.findViewById(R.id.session_event_elem_authors);
	        RobotoTextView speakersView = v.findViewById(R.id.session_event_elem_speakers);

	        LinearLayout authorsContainer = v.findViewById(R.id.session_event_elem_authors_container);
	        LinearLayout speakersContainer = v.findViewById(R.id.session_event_elem_speakers_container);

            ImageView streamIndicator = v.findViewById(R.id.session_event_elem_stream_available);

            String time = "";
            String startTime= event.getStartTime(), endTime = event.getEndTime();
            if (startTime != null && startTime.length() > 0) {
                if (hasEventTable && useLocalTime) {
                    startTime = TimeUtils.toLocalTime(event.getStartTimeUtc());
                }
                time+= startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
                if (endTime != null) {
                    if (hasEventTable && useLocalTime) {
                        endTime = TimeUtils.toLocalTime(event.getEndTimeUtc());
                    }
                    time+= "\n" +endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
                }
            }

            // Without a congress object, the presenter-based parts (indicator, speakers, authors)
            // are not bound and keep what the inflated or recycled view had.
            if (SessionEventsFragment.this.congress != null) {

                Congress c = SessionEventsFragment.this.congress.getCongressData();

	            boolean displaySpeakers = false;
	            // Boolean.parseBoolean is true only for "true" in any case. Any other value, or a
	            // missing key, hides the line.
	            if (c.getSettings() != null && c.getSettings().containsKey("presentationSpeakersInSession")) {
		            displaySpeakers = Boolean.parseBoolean(c.getSettings().get("presentationSpeakersInSession"));
	            }

	            boolean displayAuthors = false;
	            if (c.getSettings() != null && c.getSettings().containsKey("presentationAuthorsInSession")) {
		            displayAuthors = Boolean.parseBoolean(c.getSettings().get("presentationAuthorsInSession"));
	            }

	            if (sessionPresenters != null && sessionPresenters.get(position - 1) != null) {
		            if (sessionPresenters.get(position - 1).isPinned()) {
			            streamIndicator.setVisibility(View.VISIBLE);
		            }else{
                        streamIndicator.setVisibility(View.GONE);
                    }
	            }

                if (sessionPresenters != null && sessionPresenters.size() > (position - 1)) {

                    StringBuilder names = new StringBuilder();
                    Event event1 = sessionPresenters.get(position - 1);
                    if (displaySpeakers && event1 != null && event1.getSpeakers() != null
                            && event1.getSpeakers().size() > 0) {

                        for (Person prVal : event1.getSpeakers()) {
                            // Each person adds "Name Family, ", and the final two characters are
                            // cut off. Two speakers therefore give "A B, C D" with no trailing
                            // separator.
                            names.append(prVal.getName()).append(" ").append(prVal.getFamilyName()).append(", ");
                        }

                        names.setLength(names.length() - 2);
                        speakersView.setText(names.toString());
                        speakersContainer.setVisibility(View.VISIBLE);
                    } else {
                        speakersContainer.setVisibility(View.GONE);
                    }

                    names = new StringBuilder();

                    if (displayAuthors && event1 != null && event1.getAuthors() != null
                            && event1.getAuthors().size() > 0) {

                        for (Person prVal : event1.getAuthors()) {
                            names.append(prVal.getName()).append(" ").append(prVal.getFamilyName()).append(", ");
                        }

                        names.setLength(names.length() - 2);
                        authorsView.setText(names.toString());
                        authorsContainer.setVisibility(View.VISIBLE);
                    } else {
                        authorsContainer.setVisibility(View.GONE);
                    }
                }
            }

            startTimeView.setText(time);
            titleView.setText(event.getTitle());

            return v;
        }

        /**
         * Builds the header row. It also rebinds the rateButton, statsView, novText and rateText
         * fields to this row's views, which onRatingSubmitted then updates.
         */
        private View buildInfoView(View convertView) {
            View v = convertView;

            if (convertView == null) {
                v = inflater.inflate(R.layout.session_info_list_elem, null);
            }

            TextView abstractLabel = v.findViewById(R.id.session_info_abstract_label);
            RobotoTextView tv = v.findViewById(R.id.session_info_name);
            rateButton = v.findViewById(R.id.session_info_rate_button);
            RobotoTextView startDateView =  v.findViewById(R.id.session_info_start_date);
            RobotoTextView endDateView =  v.findViewById(R.id.session_info_end_date);
            RobotoTextView chairs = v.findViewById(R.id.session_info_chairs);
            RobotoTextView chairsTitle = v.findViewById(R.id.session_info_chairs_title);
            RobotoTextView placeView = v.findViewById(R.id.session_info_place);
            RobotoLightTextView abstractText = v.findViewById(R.id.session_info_abstract);
            // Web addresses in the abstract or description become tappable links.
            abstractText.setAutoLinkMask(Linkify.WEB_URLS);
            // The abstract view carries its label as its tag, and the more/less button carries the
            // abstract view. The click handler reaches both through these tags alone.
            abstractText.setTag(abstractLabel);
            RobotoLightTextView floatingDescription = v.findViewById(R.id.session_info_description);
            statsView = v.findViewById(R.id.session_info_stats_view);
            novText = v.findViewById(R.id.session_info_stats_nov);
            rateText = v.findViewById(R.id.session_info_stats_rate);

            abstractText.setTag(abstractLabel);

            LinearLayout descriptionBottomLayout = v.findViewById(R.id.session_info_more_view);
            Button showDescriptionButton = v.findViewById(R.id.session_info_moreless);

            showDescriptionButton.setTag(abstractText);

            Button plannerButton = v.findViewById(R.id.session_info_add_del_planner);

            plannerButton.setOnClickListener(addButtonListener);

            // DENIED disables the button, so addButtonListener never sees that status from a
            // click.
            switch (plannerStatus) {
                case ALLOWED:
                    plannerButton.setText(getString(R.string.session_event_list_view_add_to_planner));
                    plannerButton.setCompoundDrawablesWithIntrinsicBounds(
                            SessionEventsFragment.this.getResources().getDrawable(R.drawable.add_to_planer),
                            null, null, null);
                    break;

                case ADDED:
                    plannerButton.setText(getString(R.string.session_event_list_view_del_from_planner));
                    plannerButton.setCompoundDrawablesWithIntrinsicBounds(
                            SessionEventsFragment.this.getResources().getDrawable(R.drawable.del_from_planer),
                            null, null, null);
                    break;

                case DENIED:
                    plannerButton.setText(getString(R.string.session_event_list_view_not_registered));
                    plannerButton.setEnabled(false);

                default:
                    break;
            }

            // The toggle stays disabled when there is no description or when it is the same as the
            // abstract, because expanding would change nothing.
            if (sessionDetails.getDescription() == null || sessionDetails.getDescription().length() == 0) {
                showDescriptionButton.setEnabled(false);
            } else {
                if (sessionDetails.getAbstract()!=null && sessionDetails.getDescription() != null && sessionDetails.getAbstract().equals(sessionDetails.getDescription())) {
                    showDescriptionButton.setEnabled(false);
                } else {
                    showDescriptionButton.setFocusable(true);

                    showDescriptionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Flips expanded and swaps the text: the description with a "less"
                            // label, or the trimmed abstract with a "more" label. The abstract
                            // label is hidden when the abstract is empty. After collapsing, the
                            // list scrolls back to the top 200 ms later, once the shorter text has
                            // been laid out.
                            Object t = v.getTag();

                            if (t instanceof RobotoLightTextView) {
                                expanded = !expanded;

                                RobotoLightTextView tv = (RobotoLightTextView) v.getTag();

                                if (expanded) {
                                    tv.setText(sessionDetails.getDescription());
                                    Button b = (Button) v;
                                    b.setText(getString(R.string.session_event_list_view_less_button));
                                    ((TextView) tv.getTag()).setVisibility(View.VISIBLE);
                                } else {
                                    String abstractText = sessionDetails.getAbstract();

                                    if (abstractText != null && abstractText.length() > 0) {
                                        tv.setText(abstractText.trim());
                                        ((TextView) tv.getTag()).setVisibility(View.VISIBLE);
                                    } else {
                                        tv.setText("");
                                        ((TextView) tv.getTag()).setVisibility(View.GONE);
                                    }

                                    Button b = (Button) v;
                                    b.setText(getString(R.string.session_event_list_view_more_button));
                                    Handler h = new Handler();

                                    h.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            listView.smoothScrollToPosition(0);
                                        }
                                    }, 200);
                                }

                                // Turning visibility off and on again requests a fresh layout of
                                // the text view for its new content.
                                tv.setVisibility(View.GONE);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            String startTime = sessionDetails.getStartTime();
            String endTime = sessionDetails.getEndTime();
            // Session times switch to converted UTC values only when the tsession table has UTC
            // columns and the user chose local time.
            if (hasTsessionTable && useLocalTime) {
                startTime = TimeUtils.toLocalTime(sessionDetails.getStartTimeUtc());
                endTime = TimeUtils.toLocalTime(sessionDetails.getEndTimeUtc());
            }

            String title = sessionDetails.getTitle();
            String place = sessionDetails.getLocation();

            if (!isBlank(startTime))
            {
                // Takes the text before the last space as the day and formats it with formatDay.
                // The time part runs from that space to one character before the end and is then
                // cut at its last colon. A tail of " 09:30:00" becomes " 09:30:0" and then "
                // 09:30".
                String startDay = startTime.substring(0, startTime.lastIndexOf(' '));
                String startDate = startTime.substring(startTime.lastIndexOf(' '), startTime.length()-1);
                startDateView.setText(Html.fromHtml(formatDay(startDay) + ", <b>" + startDate.substring(0, startDate.lastIndexOf(":")) + "</b> -"));
                startDateView.setVisibility(View.VISIBLE);
            }

            if (!isBlank(endTime))
            {
                String endDate = endTime.substring(endTime.lastIndexOf(' '), endTime.length()-1);
                endDateView.setText(Html.fromHtml("<b>" + endDate.substring(0, endDate.lastIndexOf(":")) + "</b>"));
                endDateView.setVisibility(View.VISIBLE);
            }

	        ArrayList<TextSpanData> chairsTextSpanData = null;

			if (speakers != null) {
				chairsTextSpanData = new ArrayList<>();

				// Each speaker becomes a trimmed "Name Family" carrying a NavigationSpan for that
				// person's id. The span needs the host activity to be a MainActivity.
				for (Person p: speakers) {
					String name = p.getName() + " " + p.getFamilyName();
					if (name == null || name.length() == 0) {
						continue;
					}

					TextSpanData tsd = new TextSpanData();
					tsd.text = name.trim();
					tsd.span = new NavigationSpan(p.getId(), (MainActivity) SessionEventsFragment.this.getActivity(), tsd.text.toString());
					tsd.start = 0;
					tsd.end = tsd.text.length();
					SpannableString ss = new SpannableString(tsd.text);
					ss.setSpan(tsd.span, tsd.start, tsd.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (tsd.text.length() > 0) {
						chairsTextSpanData.add(tsd);
					}
				}
			}

	        if (chairsTextSpanData != null) {
                SpannableString ss = null;
                // Joins the clickable names with ", " while keeping each span. LinkMovementMethod
                // is required for taps on those spans to reach them.
                for (TextSpanData t: chairsTextSpanData) {
                    SpannableString sss = new SpannableString(t.text);
                    sss.setSpan(t.span, t.start, t.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (ss == null) {
                        ss = new SpannableString(sss);
                    } else {
                        ss = new SpannableString(TextUtils.concat(ss, ", ", sss));
                    }
                }
                chairs.setLinkTextColor(SessionEventsFragment.this.getResources().getColor(R.color.new_holo_background));
                chairs.setText(ss);
                chairs.setMovementMethod(LinkMovementMethod.getInstance());
                chairsTitle.setVisibility(View.VISIBLE);
                chairs.setVisibility(View.VISIBLE);
            }

            if (!isBlank(place))
            {
                placeView.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>" + place + "</b>"));
                placeView.setVisibility(View.VISIBLE);
            }

            if (title != null && title.length() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(sessionDetails.getTitle().trim());
            }

            // With session ratings enabled: a user who has voted and has stored stats sees the
            // stats or the thank-you text. A user who has not voted gets a rate button, which
            // opens RateDialog in the child fragment manager only when online. This fragment
            // implements RateDialog.RatingListener, whose onRatingSubmitted updates these same
            // views.
            if (RatingStore.sessionRatingsEnabled){
                RateStatModel model = RatingStore.readSessionStats(SessionEventsFragment.this.getActivity(),congress.getCongressId(),sessionId);
                if (RatingStore.hasVoted(SessionEventsFragment.this.getActivity(),congress.getCongressId(), sessionId, RatingStore.SESSION_TYPE) && model!=null) {

                    if (RatingStore.isHideResults(SessionEventsFragment.this.getActivity(),congress)){
                        novText.setText("Thank you!");
                        rateText.setText("Voted");
                    }else {
                        novText.setText(String.valueOf(model.getNov()));
                        rateText.setText(String.format("%1$.2f", model.getAvg()));
                    }
                    statsView.setVisibility(View.VISIBLE);
                } else if (!RatingStore.hasVoted(SessionEventsFragment.this.getActivity(),congress.getCongressId(), sessionId, RatingStore.SESSION_TYPE)) {
                    rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(NetworkUtils.isOnline(SessionEventsFragment.this.getActivity().getApplicationContext())) {
                                RateDialog
                                        .newInstance(sessionId, RatingStore.SESSION_TYPE, congress.getCongressId())
                                        .show(SessionEventsFragment.this.getChildFragmentManager(), "rateDialog");
                            }else {
                                Toast.makeText(SessionEventsFragment.this.getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    statsView.setVisibility(View.GONE);
                    rateButton.setVisibility(View.VISIBLE);
                }
            }

            // Rebinds the abstract area from expanded, so a recycled or rebuilt header shows the
            // same state as the last toggle.
            if (expanded) {
                abstractLabel.setVisibility(View.VISIBLE);
                abstractText.setVisibility(View.VISIBLE);
                abstractText.setText(sessionDetails.getDescription());
                showDescriptionButton.setText(getString(R.string.session_event_list_view_less_button));
            } else {
                String abstractString = sessionDetails.getAbstract();

                if (abstractString != null && abstractString.length() > 0) {
                    abstractLabel.setVisibility(View.VISIBLE);
                    abstractText.setVisibility(View.VISIBLE);
                    abstractText.setText(abstractString.trim());
                } else {
                    abstractLabel.setVisibility(View.GONE);
                    abstractText.setVisibility(View.GONE);
                    abstractText.setText("");
                }

                showDescriptionButton.setText(getString(R.string.session_event_list_view_more_button));
            }
            // The description view is always filled with the full description, whatever the toggle
            // state.
            floatingDescription.setText(sessionDetails.getDescription());
            return v;
        }

        private boolean isBlank(String s)
        {
            // Null, empty and whitespace-only strings all count as blank.
            return s == null || s.trim().equals("");
        }

        /**
         * Converts the day part of a session time from yyyy-MM-dd into a short weekday, month
         * abbreviation and day number, using the default locale.
         */
        public String formatDay(String s) {
            SimpleDateFormat inputDf	 = new SimpleDateFormat("yyyy-MM-dd");
            Date d = null;
            try {
                d = inputDf.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat outputDf = new SimpleDateFormat("EEE, MMM d");

            return outputDf.format(d);
        }

        @Override
        public int getCount() {
            // Returns 0 rows before loading, so nothing is drawn. With details loaded it returns
            // the header alone when there are no events, or the header plus one row per event.
            if (sessionDetails == null) {
                return 0;
            }

            if (sessionEvents == null) {
                return 1;
            } else {
                return sessionEvents.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            // Positions stand in for both item and id, because rows are resolved by index into
            // sessionEvents.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header (type 0). Event rows whose ratio exceeds 1.0 use the block
            // layout (type 2): a ratio of 1.5 gives 2, while 1.0 gives the regular row (type 1).
            if (position > 0) {
                SessionEvent event = sessionEvents.get(position-1);

                if (event.getRatio() > 1.0f) {
                    return 2;
                } else {
                    return 1;
                }
            }else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            // Dispatches on the view type, so each builder receives only the recycled views of its
            // own layout.
            switch (type) {
                case 0:
                    return buildInfoView(convertView);

                case 1:
                    return buildEventView(position, convertView);

                case 2:
                    return buildBlockView(position, convertView);

	            default:
                    return null;
            }
        }

        /**
         * Converts a list position to an event id by skipping the header. It is called only for
         * positions above 0.
         */
        public int getEventId(int position) {
            SessionEvent event = sessionEvents.get(position-1);
            return event.getId();
        }
    }
}
