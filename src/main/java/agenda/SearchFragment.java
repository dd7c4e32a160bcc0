/*
 * Searches the conference database for sessions, events and people that match the typed text, and
 * shows the hits in one list with a sticky header for each of the three sections. startSearch
 * starts a SearchTask that runs the queries off the main thread under a read lock and writes them
 * into the fetched lists. Its onPostExecute posts a message to resultHandler, which copies those
 * lists into the displayed lists or appends them. refreshResults then either requests the next
 * page or ends the search, and pageOffset, currentQuery and cancelled tie this loop to onPause and
 * onResume. Tapping a row opens a detail fragment through the hosting FragmentHost.
 */
package agenda;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.airbnb.lottie.LottieAnimationView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.agenda.Track;
import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.ImageStore;
import app.common.QueryUtils;
import app.common.TimeUtils;
import app.conference.ConferenceSummary;
import app.conference.RankedSession;
import app.congress2.LockRegistry;
import app.query.SearchProvider;
import app.speaker.Speaker;
import database.AppDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;
import navigation.FragmentHost;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Configuration;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The instance is retained, so the result lists, the adapter fields and the paging state outlive
 * view recreation, while the widget fields are rebound in each onCreateView.
 */
public class SearchFragment extends ActionBarCongressFragment {

    /**
     * These are the adapter view types and also the header ids. Sessions use 0, so the three
     * sections are 0, 1 and 2, which must stay below getViewTypeCount.
     */
    private final int eventViewType = 1;
    private final int peopleViewType = 2;

    /**
     * This field is static, so every instance shares it. The shown code only clears it in
     * onResume.
     */
    private static boolean refreshPending = false;
    private SearchAdapter adapter;
    /**
     * This is the roles legend currently on screen. A list touch, the legend's close icon or a tap
     * that opens another legend hides it and sets this back to null.
     */
    private Crouton openPopup;
    private EditText searchInput;
    private ImageButton searchButton;
    private StickyListHeadersListView resultsList;
    private SmoothProgressBar progressBar;
    /**
     * The first visible row, recorded when scrolling stops and on save. onCreateView restores it
     * only while it is below the adapter count.
     */
    private int listPosition;
    private String searchText;
    private int detailId;
    /**
     * Kept in a field so that a recreated view shows the same progress state; startSearch and
     * refreshResults update it together with the bar.
     */
    private int progressVisibility = View.GONE;
    Object lock = new Object();

    /**
     * The offset of the next page to request. Each time a task starts, this grows by pageSize, so
     * while any task is pending it is at least pageSize. The handler reads a value of 0 or less as
     * "no query pending".
     */
    private int pageOffset = 0;
    private int pageSize = 50;
    private AsyncTask<Void, Void, Void> searchTask;
    /**
     * Set by onPause when a query was in flight. onResume then restarts the same page, and the
     * handler ignores results while it is set.
     */
    private boolean cancelled = false;
    /**
     * Non-null while more pages may follow. It keeps the text and the skip flags that onResume
     * needs to restart.
     */
    private SearchQuery currentQuery = null;
    /**
     * This static parser is used only to parse timestamps for the "ongoing" check. All formats in
     * this class use the "yyyy-MM-dd HH:mm:ss" layout.
     */
    private static SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dbDateTimeFormat ;
    /**
     * Written by SearchTask from the database. Together with localTimeEnabled it decides whether
     * row times come from the shifted alternative columns.
     */
    private boolean hasSessionTimes = false;
    private SimpleDateFormat shortDayFormat;
    private Date currentTime;
    private Boolean localTimeEnabled;
    /**
     * The device zone offset in milliseconds for the moment of creation, including any daylight
     * saving in force then.
     */
    private long timeZoneOffset;
    /**
     * The database offset converted from seconds to milliseconds by SearchTask. It is added to
     * timeZoneOffset when converting raw times for the ongoing check.
     */
    private long serverOffsetMs;
    /**
     * Fallback track colours, indexed by track position modulo colorCount when the track's text
     * does not parse as a colour.
     */
    private TypedArray colorPalette;
    private int colorCount = 0;
    private int defaultSubjectColor;

    private String sessionsSeparator;
    private String eventsSeparator;
    private String peopleSeparator;

    /**
     * The lists the adapter shows. Only resultHandler replaces or appends to them, on the
     * handler's thread.
     */
    private ArrayList<app.conference.ConferenceSummary> sessionResults;
    private ArrayList<RankedSession> eventResults;
    private ArrayList<Speaker> peopleResults;

    /**
     * The lists that SearchTask writes for the page it just ran. They are null for any section the
     * task skipped.
     */
    private ArrayList<app.conference.ConferenceSummary> fetchedSessions;
    private ArrayList<RankedSession> fetchedEvents;
    private ArrayList<Speaker> fetchedPeople;

    /**
     * Builds a deep copy through the copy constructor, so the displayed list shares no objects
     * with the list the next task overwrites. A null input returns null.
     */
    private static ArrayList<RankedSession> copyEvents(ArrayList<RankedSession> events) {
        ArrayList<RankedSession> copy = null;
        if (events != null) {
            copy = new ArrayList<RankedSession>(events.size());
            for (RankedSession ev : events) {
                copy.add(new RankedSession(ev));
            }
        }
        return copy;
    }

    /**
     * Works like copyEvents, but for session summaries. Null in gives null out.
     */
    private static ArrayList<app.conference.ConferenceSummary> copySessions(ArrayList<app.conference.ConferenceSummary> sessions) {
        ArrayList<app.conference.ConferenceSummary> copy = null;
        if (sessions != null) {
            copy = new ArrayList<app.conference.ConferenceSummary>(sessions.size());
            for (app.conference.ConferenceSummary sess : sessions) {
                copy.add(new app.conference.ConferenceSummary(sess));
            }
        }
        return copy;
    }

    /**
     * Works like copyEvents, but for people. Null in gives null out.
     */
    private static ArrayList<Speaker> copyPeople(ArrayList<Speaker> people) {
        ArrayList<Speaker> copy = null;
        if (people != null) {
            copy = new ArrayList<Speaker>(people.size());
            for (Speaker sp : people) {
                copy.add(new Speaker(sp));
            }
        }
        return copy;
    }

    /**
     * detailId is stored in the arguments and read back in onCreate. Every detail fragment opened
     * from this list replaces the container with that id.
     */
    public static SearchFragment newInstance(int detailId) {
        SearchFragment frag = new SearchFragment();
        Bundle b = new Bundle();
        b.putInt("detail_id", detailId);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Also stores textToSearch. onActivityCreated runs this search automatically when there is no
     * saved state, then removes it.
     */
    public static SearchFragment newInstanceWithQuery(int detailId, String query) {
        SearchFragment frag = new SearchFragment();
        Bundle b = new Bundle();
        b.putInt("detail_id", detailId);
        b.putString("textToSearch", query);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The per-instance formatters parse and format row dates; shortDayFormat produces the day
        // label shown on each row.
        dbDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        shortDayFormat = new SimpleDateFormat("MMM dd");
        sessionsSeparator = getString(R.string.search_separator_sessions);
        eventsSeparator = getString(R.string.search_separator_events);
        peopleSeparator = getString(R.string.search_separator_people);
        Resources resources = getResources();
        this.defaultSubjectColor = resources.getColor(R.color.agenda_menu_subject);

        this.colorPalette = resources.obtainTypedArray(R.array.colors);
        this.colorCount = this.colorPalette.length();
        // Taken once per creation, so a later change of zone or daylight saving is not reflected
        // until the fragment is created again.
        this.timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());

        localTimeEnabled = Preferences.getChangeTimeZone(getContext());
        // Fixed at creation. Every ongoing-icon decision compares against this instant rather than
        // the clock at bind time.
        currentTime = new GregorianCalendar().getTime();

        setRetainInstance(true);
        Bundle arg = getArguments();
        if (arg != null && !arg.isEmpty()) {
            if (arg.containsKey("detail_id")) {
                detailId = arg.getInt("detail_id");
            }
        }
    }


    /**
     * Maps an upper-case role letter to a tile colour. Any letter other than A, S, C or D gets the
     * same colour as "S"; for example, "C" gives role_icon_bg_col3.
     */
    private int roleColor(Context c, String role) {
        int color;
        switch (role) {
            case "A":
                color = ContextCompat.getColor(c, R.color.role_icon_bg_col2);
                break;
            case "S":
                color = ContextCompat.getColor(c, R.color.role_icon_bg_col1);
                break;
            case "C":
                color = ContextCompat.getColor(c, R.color.role_icon_bg_col3);
                break;
            case "D":
                color = ContextCompat.getColor(c, R.color.role_icon_bg_col4);
                break;
            default:
                color = ContextCompat.getColor(c, R.color.role_icon_bg_col1);
                break;
        }
        return color;
    }

    /**
     * Pixel sizes computed in onCreateView and used by fillPersonTiles and createRolesLegend.
     */
    private int tileLargePx;
    private int tileSmallPx;
    private int borderPx;
    private int doubleBorderPx;
    private int textSizeSmall, textSizeMedium, textSizeLarge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_view, container, false);
        Context ctx = getActivity().getApplicationContext();
        // An enlarged tile is tileLargePx + doubleBorderPx wide plus its own margins, so it
        // matches two small tiles with theirs: 48 + 1 + 1 = 2 × (24 + 1) dp.
        tileLargePx = (int) TimeUtils.dpToPixels(48f, ctx);
        tileSmallPx = (int) TimeUtils.dpToPixels(24f, ctx);
        // Rounding up keeps the half-dp border from becoming 0 px. At density 1, for example, 0.5
        // px becomes 1 px.
        borderPx = (int) Math.ceil(TimeUtils.dpToPixels(.5f, ctx));
        doubleBorderPx = 2 * borderPx;

        textSizeSmall = (int) getResources().getDimension(R.dimen.peopleRolesSTextsize);
        textSizeMedium = (int) getResources().getDimension(R.dimen.peopleRolesMTextsize);
        textSizeLarge = (int) getResources().getDimension(R.dimen.peopleRolesLTextsize);

        searchInput = (EditText) view.findViewById(R.id.searchet);
        searchButton = (ImageButton) view.findViewById(R.id.searchbt);

        resultsList = (StickyListHeadersListView) view.findViewById(R.id.speakerslist);
        resultsList.setFastScrollEnabled(true);
        // Records the first visible row whenever scrolling comes to rest, for restoring after view
        // recreation.
        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    listPosition = view.getFirstVisiblePosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // touching the list closes an open roles legend
        resultsList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so scrolling and clicks still work
                // after the legend closes.
                if (openPopup != null) {
                    Crouton.hide(openPopup);
                    openPopup = null;
                }
                return false;
            }
        });

        // With the instance retained, the last typed text refills the new input box after view
        // recreation.
        if (searchText != null)
            searchInput.setText(searchText);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Any of these action codes starts a search with the box's current text. Returning
                // false lets the editor's default action run as well.
                if ((EditorInfo.IME_ACTION_NEXT == actionId)
                        || (KeyEvent.KEYCODE_ENTER == actionId)
                        || (EditorInfo.IME_ACTION_DONE == actionId)) {

                    String query = searchInput.getText().toString();
                    startSearch(query);
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String query = searchInput.getText().toString();
                startSearch(query);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps searchText current on every edit, so the retained value matches the box
                // whenever the view is rebuilt.
                searchText = s.toString();

            }
        });

        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listPosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        progressBar = (SmoothProgressBar) view.findViewById(R.id.search_progress);
        // Reapplies the stored visibility, so a search still running across recreation keeps its
        // bar showing.
        progressBar.setVisibility(progressVisibility);

        AnimationHelper.startAnimation(resultsList, 1, 100);
        AnimationHelper.startAnimation(progressBar, 2, 50);

        // The adapter already exists from onAttach, so retained results appear at once in the new
        // view.
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(itemClickListener);
        // Restores the scroll only when the saved row still exists in the current results.
        if (this.resultsList != null && (this.resultsList.getAdapter() != null)) {
            if (this.listPosition >= 0 && this.listPosition < this.resultsList.getAdapter().getCount()) {
                this.resultsList.setSelection(this.listPosition);
            }
        }
        return view;
    }

    /**
     * Dispatches on the runtime class of the tapped item. RankedSession is tested first because
     * formatSessionTimes accepts it as a ConferenceSummary, so it would otherwise match the
     * session branch. Anything else is taken to be a Speaker.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            if (adapter != null) {
                Object data = adapter.getItem(position);
                if (data == null) {
                    return;
                }
                if (data instanceof RankedSession) {
                    RankedSession ev = (RankedSession) data;
                    openEvent(ev.getRank());
                } else if (data instanceof app.conference.ConferenceSummary) {
                    app.conference.ConferenceSummary summary = (ConferenceSummary) data;
                    openSession(summary.getId());
                } else {
                    Speaker info = (Speaker) data;
                    openPerson(info.getPersonId(), info.getEmail(), info.getAttendeeId());
                }
            }

        }
    };

    /**
     * This Handler is bound to the looper of the thread that constructs the fragment, and
     * onPostExecute posts to it. A message with what 1 replaces the displayed lists; a message
     * with what 2 appends to them.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // If the fragment is detached, the result is dropped before any list or view is
            // touched.
            Context ctx = getActivity();
            if (ctx == null || ctx.getApplicationContext() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    //get data
                    if (cancelled) {
                        break;
                    }
                    // onPause subtracts pageSize. A first page that is still in flight therefore
                    // leaves pageOffset at 0 (50 − 50), and its late result is discarded here.
                    if (pageOffset <= 0) { // no query is pending
                        break;
                    }
                    // The handler copies rather than takes the fetched lists, because the next
                    // task assigns new lists to those fields while the adapter reads these.
                    sessionResults = copySessions(fetchedSessions);
                    eventResults = copyEvents(fetchedEvents);
                    peopleResults = copyPeople(fetchedPeople);
                    refreshResults(msg.obj.toString());

                    break;

                case 2:
                    //refresh all list

                    if (cancelled) {
                        break;
                    }
                    if (pageOffset <= 0) { // no query is pending
                        break;
                    }
                    ArrayList<app.conference.ConferenceSummary> fetchedSessions2 = copySessions(fetchedSessions);
                    ArrayList<RankedSession> fetchedEvents2 = copyEvents(fetchedEvents);
                    ArrayList<Speaker> fetchedPeople2 = copyPeople(fetchedPeople);

                    // A null fetched list means that section was skipped for this page; for
                    // people, that is every page after the first. Nothing is appended for it.
                    if (fetchedSessions != null) {
                        sessionResults.addAll(fetchedSessions2);
                    }
                    if (fetchedEvents != null) {
                        eventResults.addAll(fetchedEvents2);
                    }
                    if (fetchedPeople != null) {
                        peopleResults.addAll(fetchedPeople2);
                    }
                    refreshResults(msg.obj.toString());
            }

        }
    };

    /**
     * Cancels the running page and moves pageOffset back one page, so onResume requests the same
     * offset again. For example, once the second page is started pageOffset is 100; a pause makes
     * it 50, and the resume runs offset 50 and sets it back to 100.
     */
    @Override
    public void onPause() {
        if (currentQuery != null) {
            // searching
            searchTask.cancel(true);
            cancelled = true;
            pageOffset -= pageSize;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            refreshPending = false;
        }
        // Restarts only when the pause interrupted a query. It reuses the stored text and skip
        // flags, so sections already exhausted stay skipped.
        if (cancelled) {
            if (currentQuery != null) {
                cancelled = false;
                searchTask = new SearchTask(getActivity().getApplicationContext(), currentQuery.text, pageOffset, pageSize, currentQuery.skipSessions, currentQuery.skipPeople);
                pageOffset += pageSize;
                searchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    /**
     * Saves the scroll row, the text and the progress state. onActivityCreated reads them back on
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.resultsList != null) {
            this.listPosition = this.resultsList.getFirstVisiblePosition();
            outState.putInt("listPosition", this.listPosition);
        }
        if (this.searchInput != null) {
            this.searchText = this.searchInput.getText().toString();
            outState.putString("searchText", this.searchText);
        }
        if (this.progressBar != null) {
            this.progressVisibility = this.progressBar.getVisibility();
            outState.putInt("pbVisibility", this.progressVisibility);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreateView, so searchInput and progressBar already exist when they are restored
     * or when startSearch uses them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listPosition")) {
                listPosition = savedInstanceState.getInt("listPosition");
            }
            if (savedInstanceState.containsKey("searchText")) {
                searchText = savedInstanceState.getString("searchText");
                searchInput.setText(searchText);
            }
            if (savedInstanceState.containsKey("pbVisibility")) {
                progressVisibility = savedInstanceState.getInt("pbVisibility");
                progressBar.setVisibility(progressVisibility);
            }
        } else {
            Bundle b = getArguments();
            if (b.containsKey("textToSearch")) {
                String textToSearch = b.getString("textToSearch");
                if(textToSearch != null) {
                    searchInput.setText(textToSearch);
                    searchText = textToSearch;
                    startSearch(searchText);
                    // the passed search text is consumed only once
                    b.remove("textToSearch");
                }
            }
        }
    }

    /**
     * A new adapter is built on every attach, with the new activity's inflater. Its content still
     * comes from the retained result fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        adapter = new SearchAdapter();
        adapter.setInflater(activity.getLayoutInflater());

    }

    /**
     * Needs at least three characters after trimming; for example, " ab " trims to two and only
     * shows the hint. A valid query is normalized, paging is reset, and the first page starts at
     * offset 0, which leaves pageOffset at pageSize.
     */
    private void startSearch(String query) {
        if (query == null || query.trim().length() < 3) {
            // specify the search hint
            Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        query = QueryUtils.normalize(query);
        pageOffset = 0;
        progressVisibility = View.VISIBLE;
        progressBar.setVisibility(progressVisibility);
        boolean skipSessions = false;
        boolean skipPeople = false;
        // Both sections start enabled. refreshResults turns each one off once a page comes back
        // short.
        currentQuery = new SearchQuery(query, skipSessions, skipPeople);
        if (searchTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older task
            // posts no result message.
            searchTask.cancel(true);
        }

        searchTask = new SearchTask(getActivity().getApplicationContext(), query, pageOffset, pageSize, skipSessions, skipPeople);
        pageOffset += pageSize;
        // The serial executor runs the tasks one after another in submission order, so at most one
        // page query uses the database at a time.
        searchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * Pages are fetched one after another without user action until both paged sections run short.
     * A section is skipped next time when its last page had fewer than pageSize rows or was not
     * fetched. For example, 12 sessions and 50 events lead to a second page that searches events
     * only, at offset 50.
     */
    private void refreshResults(String query) {
        adapter.notifyDataSetChanged();
        boolean skipSessions = false;
        boolean skipPeople = false;

        skipSessions = (fetchedSessions == null || fetchedSessions.size() < pageSize);
        // The second flag, derived from the events page, is what SearchTask uses to decide whether
        // to query events.
        skipPeople = (fetchedEvents == null || fetchedEvents.size() < pageSize);
        // When both sections are exhausted, the search ends: the pending query is cleared, the bar
        // is hidden and the keyboard is dismissed.
        if (skipSessions && skipPeople) {
            currentQuery = null;
            progressVisibility = View.GONE;
            progressBar.setVisibility(progressVisibility);
            View focusView = getActivity().getCurrentFocus();
            if (focusView != null) {
                // Any failure while dismissing the keyboard is swallowed; the results are already
                // shown.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(),
                            0);
                } catch (Exception e) {
                }
            }
        } else {
            // The next page keeps the same query. The task captures the current pageOffset before
            // it is advanced.
            currentQuery = new SearchQuery(query, skipSessions, skipPeople);
            searchTask = new SearchTask(getActivity().getApplicationContext(), query, pageOffset, pageSize, skipSessions, skipPeople);
            pageOffset += pageSize;
            searchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

    }

    /**
     * Runs one page of the search. Its results are written into the fragment's fetched fields, and
     * onPostExecute reports the page through resultHandler.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {

        String query;

        int offset;

        int limit;

        boolean skipSessions;

        boolean skipPeople;

        Context context;

        int conferenceId;

        public SearchTask(Context ctx, String query, int offset, int limit, boolean skipSessions, boolean skipPeople) {

            this.query = query;
            this.offset = offset;
            this.limit = limit;
            this.skipSessions = skipSessions;
            this.skipPeople = skipPeople;
            this.context = ctx;
            // The conference id is read once, on the thread that creates the task, and used for
            // every query of this page.
            this.conferenceId = congress.getCongress().getLocalId();

        }

        @Override
        protected Void doInBackground(Void... params) {

            AppLog.debug("GetDataFromDB", "working.. (ctx=" + this.context + ")");

            if (this.context != null) {

                // The read lock comes from a registry keyed by database name. It is taken before
                // the try block, so the finally can always release it, even when a query throws.
                ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getDetails().getDbName()).readLock();
                lock.lock();

                AppDatabase db = null;
                try {
                db = AppDatabase
                        .getInstance(context, congress.getDetails().getDbName());
                SQLiteDatabase gdb = db.getDatabase();

                // Each query is bounded by offset and limit. A skipped section is set to null so
                // that the handler appends nothing for it.
                if (!skipSessions) {
                    fetchedSessions = SearchProvider.searchSessions(
                            context, conferenceId, query, offset, limit, gdb);
                } else {
                    fetchedSessions = null;
                }

                if (!skipPeople) {
                    fetchedEvents = SearchProvider.searchEvents(
                            context, conferenceId, query, offset, limit, gdb);
                } else {
                    fetchedEvents = null;
                }

                // Pages after the first set people to null, so the people section holds only the
                // first page's full result.
                if (offset == 0) { // do not use pagination on people
                    fetchedPeople = SearchProvider.searchPeople(
                            context, gdb, query);
                } else {
                    fetchedPeople = null;
                }

                // Read again on every page. These two values control how row times are converted,
                // in formatSessionTimes and in the ongoing check.
                hasSessionTimes = AgendaDataProvider.hasStartTimeUtc(getActivity(), gdb, "tsession");
                // The stored value is in seconds; for example, 3600 becomes 3,600,000 ms.
                serverOffsetMs = AgendaDataProvider.getTimeZoneOffset(context, gdb) * 1000L;

                } finally {
                    if (db != null) {
                        db.close();
                    }
                    lock.unlock();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread only when the task was not cancelled. The message carries the
         * query text, which refreshResults reuses for the next page.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            Message msg = resultHandler.obtainMessage();
            if (offset == 0) {
                // first page, get results
                msg.what = 1;
            } else {
                // further pages, append to the list
                msg.what = 2;
            }
            msg.obj = query;
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Passes the value of getRank as the event id. This does nothing unless the host activity is a
     * FragmentHost.
     */
    private void openEvent(int eventId) {

        FragmentActivity act = getActivity();
        if (act instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) act;
            EventDescriptionFragment fragement = EventDescriptionFragment.newInstance(eventId);

            host.replaceFragment(detailId, fragement, 0, null);
        }
    }

    /**
     * Returns the start and end times on two lines. It keeps only the text between the first space
     * and the last colon of each timestamp, so a time part of 14:30:00 gives 14:30. In local-time
     * mode it uses the alternative columns shifted by the device offset; for example, 12:30:00
     * with +7,200,000 ms shows as 14:30.
     */
    private String formatSessionTimes(app.conference.ConferenceSummary session) {
        String st = session.getSortKey();
        String en = session.getCode();
        if (hasSessionTimes && localTimeEnabled) {
            st = shiftTimestamp(session.getExternalId(), timeZoneOffset);
            en = shiftTimestamp(session.getToken(), timeZoneOffset);
        }
        return st.substring(st.indexOf(" ") + 1, st.lastIndexOf(":"))
                + "\n" + en.substring(en.indexOf(" ") + 1, en.lastIndexOf(":"));
    }

    /**
     * Passes detailId on, so the person screen can open further details in the same container.
     */
    private void openPerson(int personId, String email, String attendeeId) {
        FragmentActivity act = getActivity();
        if (act instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) act;
            PersonDescriptionFragment fragement = PersonDescriptionFragment.newInstance(personId, email, attendeeId, detailId);

            host.replaceFragment(detailId,
                    fragement, 0, null);
        }
    }

    private void openSession(int sessionId) {
        FragmentActivity act = getActivity();
        if (act instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) act;
            SessionEventsFragment fragement = SessionEventsFragment.newInstance(sessionId, detailId);

            host.replaceFragment(detailId, fragement, 0, null);
        }
    }

    /**
     * Chooses between the avatar image and role tiles in a two-child ViewSwitcher. It first
     * switches away from the ImageView if that is showing. It then switches back when a local
     * image or a remote link exists, or when the person has no roles. Otherwise it rebuilds at
     * most four tiles, whose sizes depend on the role count.
     */
    private void fillPersonTiles(ViewSwitcher switcher, GridLayout supportGrid, Speaker person, Drawable image) {
        // After this step the non-image child is always showing, so each later showNext flips to
        // the ImageView.
        if (switcher.getCurrentView() instanceof ImageView) {
            switcher.showNext();
        }
        if (image != null || (person.getImageLink() != null && !person.getImageLink().isEmpty())) {
            switcher.showNext();
        } else {
            supportGrid.removeAllViews();
            if (person.getRoles() == null || person.getRoles().size() <= 0) {
                switcher.showNext(); // hide tiles and show image
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            int count = person.getRoles().size();

            String[] roles = new String[count];
            try {
                roles = person.getRoles().toArray(new String[count]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //apply selected background to the icon
            for (int i = 0; i < count; i++) {
                if (i >= 4) {
                    break; //maximum of 4 tiles
                }
                TextView v = new RobotoLightTextView(activity);
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                v.setGravity(Gravity.CENTER);
                v.setTextColor(Color.WHITE);
                // The tile shows the role's first character as written. The colour lookup below
                // upper-cases it; for example, "chair" shows "c" and takes the "C" colour.
                v.setText((roles[i].length() > 0) ? roles[i].substring(0, 1) : "");
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
                v.setHeight(tileSmallPx);
                v.setWidth(tileSmallPx);
                String letter = roles[i].substring(0, 1);
                letter = letter.toUpperCase();

                int c = roleColor(getActivity(), letter);

                // With one role, the single tile fills the whole area. With two, both are full
                // height side by side. With three, the third spans both columns under two small
                // tiles. With four or more, four small tiles are shown.
                switch (i) {
                    case 0: // Set this as first tile
                        v.setBackgroundColor(c);
                        if (count < 3) {
                            // Enlarge to fill vertical space
                            v.setHeight(tileLargePx);
                            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeMedium);
                        }
                        if (count < 2) {
                            // Enlarge to fill horizontal space
                            v.setWidth(tileLargePx + doubleBorderPx);
                            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLarge);
                        }
                        break;

                    case 1: // Set this as second tile
                        v.setBackgroundColor(c);
                        if (count < 3) {
                            // Enlarge to fill vertical space
                            v.setHeight(tileLargePx);
                            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeMedium);
                        }
                        break;

                    case 2: // Set this as third tile
                        v.setBackgroundColor(c);
                        if (count < 4) {
                            // Enlarge to fill horizontal space
                            v.setWidth(tileLargePx + doubleBorderPx);
                            p.columnSpec = GridLayout.spec(0, 2);
                        }
                        break;

                    case 3:
                        v.setBackgroundColor(c);
                        // With more than four roles, the fourth tile shows an ellipsis in place of
                        // a letter.
                        if (count > 4) {
                            v.setText("...");
                        }
                        break;
                }
                p.setMargins(borderPx, borderPx, borderPx, borderPx);
                v.setLayoutParams(p);
                supportGrid.addView(v);
            }
        }
    }

    /**
     * Holds the query text and the section skip flags, so an interrupted search can be restarted
     * by onResume.
     */
    private static class SearchQuery {
        String text;
        boolean skipSessions;
        boolean skipPeople;

        public SearchQuery(String text, boolean skipSessions, boolean skipPeople) {
            this.text = text;
            this.skipSessions = skipSessions;
            this.skipPeople = skipPeople;
        }

    }

    /**
     * Lays out the rows as sessions first, then events, then people, with each section as one
     * contiguous run. Position arithmetic in getItem and getItemViewType depends on this order.
     */
    private class SearchAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater inflater;
        /**
         * Computed when the adapter is built in onAttach. These paddings are used for the
         * placeholder avatar and for remote avatars.
         */
        private int placeholderPadding = (int) TimeUtils.dpToPixels(8f, getActivity());
        private int avatarPadding = (int) TimeUtils.dpToPixels(2f, getContext());

        private View getSessionView(int position, View convertView) {
            // A recycled row is reused only when its tag marks it as a session row. Every row
            // builder sets its own tag, so getTag is non-null on any recycled row.
            View view = convertView != null && convertView.getTag().equals("ses") ? convertView : inflater.inflate(R.layout.search_session_list_elem, null);
            view.setTag("ses");
            app.conference.ConferenceSummary aux = (app.conference.ConferenceSummary) getItem(position);
            boolean startingOk = aux.getSortKey() != null;
            boolean endingOk = aux.getCode() != null;

            TextView startEndHourView = (TextView) view.findViewById(R.id.my_agenda_sess_start_time);

            // Time text is shown only when both the start and the end timestamp are present;
            // otherwise it is left empty.
            String startEndHoursString = (startingOk & endingOk) ? formatSessionTimes(aux) : "";
            startEndHourView.setText(startEndHoursString);

            TextView myAgendaSessDayView = (TextView) view.findViewById(R.id.my_agenda_sess_day);
            TextView myAgendaSessPartnerColorView = (TextView) view.findViewById(R.id.my_agenda_sess_track);
            LottieAnimationView imageView = (LottieAnimationView) view.findViewById(R.id.my_agenda_sess_elem_ongoing_icon);
            String start = null;
            String end = null;
            String dayString = "";
            try {
                // The day label comes from the start time, shifted in local-time mode. A parse
                // failure or a null start leaves the label empty.
                Date date = dbDateTimeFormat.parse((hasSessionTimes && localTimeEnabled) ? shiftTimestamp(aux.getExternalId(), timeZoneOffset) : aux.getSortKey());
                dayString += shortDayFormat.format(date);
            } catch (ParseException | NullPointerException e1) {
                e1.printStackTrace();
            }
            // Chooses start and end the same way as formatSessionTimes, for the ongoing check
            // below.
            if (aux.getSortKey() != null) {
                start = (hasSessionTimes && localTimeEnabled) ?
                        shiftTimestamp(aux.getExternalId(), timeZoneOffset) : aux.getSortKey();
                if (aux.getCode() != null) {
                    end = (hasSessionTimes && localTimeEnabled) ?
                            shiftTimestamp(aux.getToken(), timeZoneOffset) : aux.getCode();
                }
            }

            ArrayList<Track> partners = aux.getPartners();
            if (partners != null && partners.size() > 0) {
                // The first track's text is tried as a colour string. On any failure, the palette
                // colour is used instead, by track position modulo the palette size; for example,
                // position 13 with 10 colours picks index 3.
                try {
                    String hexColor = partners.get(0).getText();
                    myAgendaSessPartnerColorView.setBackgroundColor(Color.parseColor(hexColor));
                } catch (Exception e) {
                    myAgendaSessPartnerColorView.setBackgroundColor(colorPalette.getColor(partners.get(0).getPosition() % colorCount, 0));
                }
            } else {
                myAgendaSessPartnerColorView.setBackgroundColor(defaultSubjectColor);
            }

            // Shows the animated icon while currentTime lies between start and end. Times already
            // shifted to local are parsed as is. Raw times are shifted by the server offset plus
            // the device offset; for example, 3,600 s and +2 h give +3 h. A null time ends the
            // block through the caught NullPointerException.
            try {
                Date mStartDate;
                Date mEndDate;

                if (hasSessionTimes && localTimeEnabled) {
                    mStartDate = dbDateFormat.parse(start);
                    mEndDate = dbDateFormat.parse(end);
                } else {
                    mStartDate = dbDateFormat.parse(shiftTimestamp(start,
                            serverOffsetMs + timeZoneOffset));
                    mEndDate = dbDateFormat.parse(shiftTimestamp(end,
                            serverOffsetMs + timeZoneOffset));
                }
                if (mStartDate.after(currentTime) || mEndDate.before(currentTime)) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setAnimation(R.raw.clockpurpleanimation);

                }
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            myAgendaSessDayView.setText(dayString);
            RobotoTextView nameView = (RobotoTextView) view.findViewById(R.id.myagenda_sess_elem_subject);
            nameView.setText(aux.getLabel());

            // Builds the chairs line from the label, then a space, then the non-blank full names
            // joined with ", ", with the trailing separator removed. If the list exists but every
            // name is blank, only the label and a space remain.
            ArrayList<app.session.Person> sessions = aux.getSessions();
            String chairs = "";
            if (sessions != null) {
                chairs = getString(R.string.chair) + " ";
                for (app.session.Person s : sessions) {
                    String name = s.getName() + " " + s.getFamilyName();
                    chairs += (name.trim().length() > 0) ? name + ", " : "";
                }
                chairs = chairs.endsWith(", ") ? chairs.substring(0, chairs.length() - 2) : chairs;
            }
            RobotoTextView descriptionView = (RobotoTextView) view.findViewById(R.id.myagenda_sess_elem_chairs);
            descriptionView.setText(chairs);

            TextView locationView = (RobotoTextView) view.findViewById(R.id.myagenda_sess_elem_place);
            if (aux.getName() != null) {
                locationView.setText(String.format("%s %s", getResources().getString(R.string.my_agenda_location_string), aux.getName()));
            }

            return view;
        }

        /**
         * Builds an event row the same way as a session row: times, day, track colour and ongoing
         * icon. It then adds the session name and the event label.
         */
        private View getEventView(int position, View convertView) {
            View view = convertView != null && convertView.getTag().equals("eve") ? convertView : inflater.inflate(R.layout.search_event_list_elem, null);
            view.setTag("eve");
            RankedSession aux = (RankedSession) getItem(position);

            LottieAnimationView imageView = (LottieAnimationView) view.findViewById(R.id.my_agenda_event_elem_ongoing_icon);
            String aux1 = aux.getSortKey();
            String aux2 = aux.getCode();
            String aux3 = null;
            String aux4 = null;
            boolean startingOk = aux1 != null;
            boolean endingOk = aux2 != null;
            String startTimeString = "";
            startTimeString = (startingOk & endingOk) ? formatSessionTimes(aux) : "";
            TextView startTimeView = (TextView) view.findViewById(R.id.my_agenda_event_start_time);
            TextView myAgendaEventDayView = (TextView) view.findViewById(R.id.my_agenda_event_day);
            String day = "";
            try {
                Date date = dbDateTimeFormat.parse((hasSessionTimes && localTimeEnabled) ? shiftTimestamp(aux.getExternalId(), timeZoneOffset) : aux.getSortKey());
                day += shortDayFormat.format(date);
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }

            if (aux1 != null) {
                aux3 = hasSessionTimes && localTimeEnabled ?
                        shiftTimestamp(aux.getExternalId(), timeZoneOffset) : aux1;
                if (aux2 != null) {
                    aux4 = hasSessionTimes && localTimeEnabled ?
                            shiftTimestamp(aux.getToken(), timeZoneOffset) : aux2;
                }
            }
            startTimeView.setText(startTimeString);
            myAgendaEventDayView.setText(day);
            TextView sessionPartnerColor = (TextView) view.findViewById(R.id.my_agenda_event_sess_track);
            ArrayList<Track> partners = aux.getPartners();
            if (partners != null && partners.size() > 0) {
                try {
                    String hexColor = partners.get(0).getText();
                    sessionPartnerColor.setBackgroundColor(Color.parseColor(hexColor));
                } catch (Exception e) {
                    sessionPartnerColor.setBackgroundColor(colorPalette.getColor(partners.get(0).getPosition() % colorCount, 0));
                }
            } else {
                sessionPartnerColor.setBackgroundColor(defaultSubjectColor);
            }

            try {
                Date mStartDate;
                Date mEndDate;

                if (hasSessionTimes && localTimeEnabled) {
                    mStartDate = dbDateFormat.parse(aux3);
                    mEndDate = dbDateFormat.parse(aux4);
                } else {
                    mStartDate = dbDateFormat.parse(shiftTimestamp(aux3,
                            serverOffsetMs + timeZoneOffset));
                    mEndDate = dbDateFormat.parse(shiftTimestamp(aux4,
                            serverOffsetMs + timeZoneOffset));
                }
                if (mStartDate.after(currentTime) || mEndDate.before(currentTime)) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setAnimation(R.raw.clockpurpleanimation);

                }
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }

            RobotoTextView nameView = (RobotoTextView) view.findViewById(R.id.my_agenda_event_sess_name);
            nameView.setText(aux.getSessionName());

            TextView subjectView = (RobotoTextView) view.findViewById(R.id.my_agenda_event_elem_subject);

            if (aux.getLabel() != null) {
                subjectView.setText(aux.getLabel());
            }

            return view;

        }

        /**
         * Builds a header row holding the section title; getHeaderView uses it for every section.
         */
        private View getSeparatorView(int position, View convertView, String separator) {
            View view = convertView != null && convertView.getTag().equals("sep") ?
                    convertView
                    : inflater.inflate(R.layout.search_separator_list_elem,
                    null);
            view.setTag("sep");
            TextView sepText = (TextView) view.findViewById(R.id.search_separator_text);
            sepText.setText(separator);
            return view;
        }

        /**
         * Builds the legend shown when a person's avatar is tapped. Each role string gives a badge
         * from its upper-cased first character and a title from the rest; for example, "XTitle"
         * gives "X" and "Title". A person without roles throws, and the caller swallows that.
         */
        private View createRolesLegend(Speaker info) throws SpeakersFragment.MissingRolesException {
            if (info == null || (info.getRoles() == null)
                    || info.getRoles().size() <= 0) {
                throw new SpeakersFragment.MissingRolesException(
                        "There is no roles related with the contactinfo id: " + info.getPersonId());
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View rolesLay = inflater.inflate(R.layout.roles_legend_crouton, null);
            ImageView legendCloseIV = (ImageView) rolesLay.findViewById(R.id.close_iv);
            LinearLayout container = (LinearLayout) rolesLay.findViewById(R.id.roles_container_ll);
            legendCloseIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (openPopup != null) {
                        Crouton.hide(openPopup);
                        openPopup = null;
                    }
                }
            });
            int count = info.getRoles().size();
            String[] roles = new String[count];
            try {
                roles = info.getRoles().toArray(new String[count]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The badge is a square of tileSmallPx with a right gap of an eighth of it. The title
            // has the same height, its own width and a gap of a third; at 24 dp these gaps are 3
            // dp and 8 dp.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(tileSmallPx, tileSmallPx);
            p.setMargins(0, 0, tileSmallPx / 8, 0);

            LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tileSmallPx);
            p3.setMargins(0, 0, tileSmallPx / 3, 0);
            Context ctx = getActivity().getApplicationContext();
            for (int i = 0; i < count; i++) {
                String roleTitle = roles[i].length() > 0 ? roles[i].substring(1) : "";
                TextView v = new RobotoLightTextView(ctx);
                v.setGravity(Gravity.CENTER);
                v.setTextColor(Color.WHITE);
                v.setText((roles[i].length() > 0) ? roles[i].substring(0, 1)
                        .toUpperCase() : "");
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
                v.setTypeface(null, Typeface.BOLD);
                v.setLayoutParams(p);
                // The first four badges take fixed colours by index. Every index from 3 up shares
                // the last colour.
                switch (i) {
                    case 0:
                        v.setBackgroundColor(0xFF0EAEEC);
                        break;
                    case 1:
                        v.setBackgroundColor(0xFF31B06B);
                        break;
                    case 2:
                        v.setBackgroundColor(0xFFE1AA0F);
                        break;
                    case 3:
                        v.setBackgroundColor(0xFFF4448C);
                        break;
                    default:
                        v.setBackgroundColor(0xFFF4448C);
                }
                container.addView(v);

                TextView vText = new RobotoLightTextView(ctx);
                vText.setGravity(Gravity.CENTER);
                vText.setTextColor(Color.WHITE);
                vText.setText(roleTitle);
                vText.setBackgroundColor(0x00FFFFFF);
                vText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
                vText.setTypeface(null, Typeface.BOLD);
                vText.setLayoutParams(p3);
                container.addView(vText);
            }
            return rolesLay;
        }

        /**
         * Fills a person row with the name, the avatar source and the affiliation. An on-disk
         * image takes priority, then a remote link loaded by ImageLoader at full opacity, then a
         * faded placeholder. Any exception while filling leaves the row as far as it got.
         */
        private View getPeopleView(int position, View convertView) {
            View view = convertView != null && convertView.getTag().equals("ppl") ?
                    convertView
                    : inflater.inflate(R.layout.speakers_element_list,
                    null);
            view.setTag("ppl");
            TextView fullNameView = (TextView) view.findViewById(R.id.speaker_name);
            TextView descriptionView = (TextView) view.findViewById(R.id.person_extra);
            ImageView photo = (ImageView) view.findViewById(R.id.speaker_list_icon);
            ViewSwitcher swiss = (ViewSwitcher) view.findViewById(R.id.speaker_list_icon_container);
            GridLayout supportGrid = (GridLayout) view.findViewById(R.id.speaker_list_icon_gridview);
            Speaker info = (Speaker) getItem(position);

            try {
                String fullNameString = String.format("%s %s",
                        info.getFirstName(), info.getLastName());
                fullNameView.setText(fullNameString);


                Drawable image = null;

                if ((image = ImageStore.loadDrawable(info.getImageLocation(), getActivity())) != null) {
                    photo.setImageDrawable(image);
                } else {
                    String u;
                    if ((u = info.getImageLink()) != null && !u.isEmpty()) {
                        photo.setAlpha(1f);
                        photo.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
                        ImageLoader.getInstance().displayImage(u, photo);
                    } else {
                        photo.setAlpha(.4f);
                        photo.setPadding(placeholderPadding, placeholderPadding, placeholderPadding, placeholderPadding);
                        photo.setImageResource(R.drawable.grey_c4me_placeholder);
                    }
                }

                if (info.getAffiliation() != null
                        && info.getAffiliation().length() > 0) {
                    // Affiliation text uses "<br />" between lines; each one becomes ", " so the
                    // text fits on one row.
                    descriptionView
                            .setText(info.getAffiliation().replaceAll("<br />", ", "));
                } else {
                    descriptionView.setText("");
                }
                // The tag carries the row's current Speaker, so the listener reads the right
                // person even after the row is recycled for someone else.
                swiss.setTag(info);
                swiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (openPopup != null) {
                            Crouton.hide(openPopup);
                            openPopup = null;
                        }
                        Speaker info = (Speaker) v.getTag();
                        if (info.getRoles() != null) {
                            try {
                                View legend = createRolesLegend(info);
                                openPopup = Crouton.make(getActivity(), legend);
                                // A duration of -1 keeps the legend up until it is hidden by its
                                // close icon, by a list touch or by the next avatar tap.
                                openPopup.setConfiguration(new Configuration.Builder()
                                        .setDuration(-1)
                                        .build());
                                openPopup.show();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // Passing the loaded image lets fillPersonTiles show the photo in place of the
                // role tiles.
                fillPersonTiles(swiss, supportGrid, info, image);
            } catch (Exception e) {

            }
            return view;
        }


        /**
         * Each section uses the same separator layout with a different title.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == eventViewType) {
                return getSeparatorView(position, convertView, eventsSeparator);
            } else if (viewType == 0) {
                return getSeparatorView(position, convertView, sessionsSeparator);
            } else {
                return getSeparatorView(position, convertView, peopleSeparator);
            }
        }

        /**
         * The sum of the three section sizes, with a null list counting as 0.
         */
        @Override
        public int getCount() {
            return (sessionResults != null ? sessionResults.size() : 0) + (eventResults != null ? eventResults.size() : 0) + (peopleResults != null ? peopleResults.size() : 0);
        }

        /**
         * Maps a flat position to its section list. For example, with 3 sessions and 2 events,
         * position 4 is event index 1 and position 5 is people index 0.
         */
        @Override
        public Object getItem(int position) {

            int countSessions = sessionResults == null ? 0 : sessionResults.size();
            int countEvents = eventResults == null ? 0 : eventResults.size();
            int type = getItemViewType(position);
            if (type == eventViewType) {
                return eventResults.get(position - countSessions);
            } else if (type == 0) {
                return sessionResults.get(position);
            } else if (type == peopleViewType) {
                return peopleResults.get(position - (countSessions + countEvents));
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Positions below the session count are sessions, the next run is events, and everything
         * after is people. With 3 sessions and 2 events, positions 0–2, 3–4 and 5 onward.
         */
        @Override
        public int getItemViewType(int position) {
            int countSessions = (sessionResults != null ? sessionResults.size() : 0);
            int countEvents = (eventResults != null ? eventResults.size() : 0);
            if (position < countSessions) {
                return 0;
            } else if (position < (countSessions + countEvents)) {
                return eventViewType;
            } else {
                return peopleViewType;
            }
        }

        /**
         * The three view types, 0, 1 and 2, must each be below this count for list recycling to
         * accept them.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch (getItemViewType(position)) {
                case 0:
                    view = getSessionView(position, convertView);
                    break;
                case eventViewType:
                    view = getEventView(position, convertView);
                    break;
                case peopleViewType:
                    view = getPeopleView(position, convertView);
                    break;
            }
            return view;
        }


        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Equal ids across each contiguous section give exactly one sticky header per section.
         */
        @Override
        public long getHeaderId(int position) {

            int type = getItemViewType(position);
            if (type == eventViewType) {
                return eventViewType;
            } else if (type == 0) {
                return 0;
            } else {
                return peopleViewType;
            }
        }


    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" text in the device zone, adds delta milliseconds and formats
     * it back. If parsing fails, t stays 0 and the epoch instant is formatted. A null timestamp
     * makes parse throw NullPointerException, which the day and ongoing blocks catch.
     */
    private String shiftTimestamp(String timestampString, long delta) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long t = 0;
        try {
            t = df.parse(timestampString).getTime() + delta;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return df.format(t);
    }

}
