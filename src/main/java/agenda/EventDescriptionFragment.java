/*
 * Shows the details of one agenda event and lets the user plan, rate, annotate, chat about and
 * watch it. onCreate reads the event id and the local-time preference. onCreateView binds the
 * views and, unless the inherited initialized flag is set, starts a worker thread running
 * loadRunnable. That thread loads the planner state, event, stream, UTC flags, session times and
 * session details under the congress read lock, then posts message 1 to handler. On the main
 * thread, handler fills every section from those fields and then hides the progress bar. Later
 * clicks change the planner state and may add a calendar entry, and the player's position and play
 * state are carried across pause and recreation.
 */
package agenda;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.agenda.Document;
import app.agenda.Event;
import app.agenda.RoleSpeakers;
import app.agenda.SessionDetails;
import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.MainActivity;
import app.common.NavigationSpan;
import app.common.TextSpanData;
import app.common.TimeUtils;
import data.congress.Congress;
import app.congress2.LockRegistry;
import database.AppDatabase;
import app.network.NetworkUtils;
import app.alarm.CalendarHelper;
import app.planner.PlannerActivityProvider;
import app.links.LinkName;
import app.player.PlayerFactory;
import app.prefs.PreferencesStore;
import app.session.Person;
import dialogs.NicknameDialog;
import app.stands.NoticeDialog;
import app.stands.RateDialog;
import app.stats.SessionStatsTask;
import app.streaming.StreamInfo;
import ratings.RatingStore;
import com.google.android.exoplayer2.ExoPlayer;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

/**
 * Fields written by loadRunnable on the worker thread are read by handler only after the worker
 * sends message 1, so that message is what hands the loaded data to the main thread. congress is
 * inherited and supplies the congress name, id and settings used throughout.
 */
public class EventDescriptionFragment extends ActionBarCongressFragment implements RateDialog.RatingListener, NoticeDialog.CalendarTarget {

    private final int initialMode = 1;
    public final int defaultMode = 0;
    /**
     * Application context captured in onCreate. The planner click listener uses it for the stats
     * task and the stats UUID lookup, so those calls do not go through getActivity().
     */
    private Context appContext;

    private RobotoTextView titleView;
    private RobotoTextView locationView;
    private RobotoTextView sessionDataLabel;
    private RobotoTextView sessionDataView;
    private RobotoTextView authorsLabel;
    private RobotoTextView speakersLabel;
    private RobotoTextView authorsView;
    private RobotoTextView speakersView;
    private RobotoTextView othersLabel;
    private RobotoTextView othersView;
    private RobotoTextView startDateView;
    private RobotoTextView endDateView;
    private WebViewFormatted descriptionView;
    private TextView documentsLabel;
    private Button addRemovePlannerButton;
    private NestedScrollView scrollView;
    private ProgressBar progressBar;
    private PlayerView playerView;
    private RelativeLayout streamPlaceholder;
    private RelativeLayout playerLayout;
    private View speakersSeparator;

    private LinearLayout statsView;
    private TextView statsNovView;
    private TextView statsRateView;
    private ImageButton rateButton;

    /**
     * Filled on the first successful add-to-planner click, and only where still null, so later
     * clicks keep the first values. With localTimeEnabled and hasEventTable both true they come
     * from times[2] and times[3] through TimeUtils.toLocalTime; otherwise they are times[0] and
     * times[1] unchanged.
     */
    private String localStartText;
    private String localEndText;
    /**
     * Set by the worker from hasStartTimeUtc for the "tsession" and "event" tables. hasEventTable
     * decides whether the displayed and calendar times are converted from UTC values, and
     * hasSessionTable picks the conversion branch in addToCalendar.
     */
    private boolean hasSessionTable = false;
    private boolean hasEventTable = false;
    /**
     * Session time strings loaded by the worker. Indexes 0 and 1 are used as they are, while
     * indexes 2 and 3 are always passed through TimeUtils.toLocalTime, so the array must hold at
     * least four entries whenever it is non-null.
     */
    private String[] times;
    /**
     * Built in onCreate with the pattern yyyy-MM-dd HH:mm:ss. addToCalendar uses it to turn the
     * start and end strings into epoch milliseconds.
     */
    private DateFormat dateFormat;
    private SessionDetails session;
    private Event event;
    private StreamInfo stream;
    /**
     * Play state applied to the player when it is created. It defaults to false and only becomes
     * true when it is read back from saved state.
     */
    private boolean playWhenReady = false;
    private Boolean localTimeEnabled;
    /**
     * Decided by the worker from the planner store. The click listener and handler switch on it
     * and only branch for ALLOWED and ADDED.
     */
    private PlannerStatus plannerStatus;
    /**
     * eventId comes from the "event_id" argument and stays 0 when that argument is absent.
     * sessionId is parsed from the loaded event's id string.
     */
    private int eventId, sessionId;
    private boolean unusedFlag = false;

    /**
     * Player position in milliseconds. onPause and onSaveInstanceState record it,
     * onViewStateRestored reads it back, and handler seeks to it when it builds a new player.
     */
    private long seekPosition = 0;
    /**
     * The fragment keeps only a weak reference to the player; PlayerView.setPlayer holds the
     * strong one. onDestroyView stops the player and swaps this for an empty reference, so every
     * use first checks get() for null.
     */
    private WeakReference<ExoPlayer> playerRef;

    /**
     * Runs on a worker thread started from onCreateView. The read lock is keyed by congress code and covers
     * the whole database session. The lock is released and the database closed in a finally
     * block, also when an exception is thrown above.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The fragment can be detached before the thread runs. In that case nothing is loaded
            // and no message is sent.
            final FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongress().getName()).readLock();
            readLock.lock();
            AppDatabase db = null;
            try {
            db = AppDatabase.getInstance(activity, congress.getCongress().getName());
            SQLiteDatabase database = db.openDatabase();
            // The planner status is decided before the event loads, so the button state is ready
            // when handler runs.
            if (PlannerActivityProvider.isEventPlanned(activity, eventId, congress.getCongressId())) {
                plannerStatus = PlannerStatus.ADDED;
            } else {
                plannerStatus = PlannerStatus.ALLOWED;
            }
            // Event details, stream, the two UTC flags, session times and session details all read
            // from the same open database inside the lock.
            event = AgendaDataProvider.getEventDetailsFull(activity, eventId, database);
            stream = AgendaDataProvider.getEventVideoStream(activity, eventId, database);
            hasSessionTable = AgendaDataProvider.hasStartTimeUtc(activity,database,"tsession");
            hasEventTable = AgendaDataProvider.hasStartTimeUtc(activity,database,"event");
            // The event's id string is parsed as the session id. A non-numeric value throws
            // NumberFormatException on this thread, and the finally block still releases the lock.
            if (event != null && event.getIdString() !=null) {
                FirebaseCrashlytics.getInstance().setCustomKey("visited_event", eventId);
                times = PlannerActivityProvider.getSessionTimes(activity, Integer.parseInt(event.getIdString()), database);
                sessionId = Integer.parseInt(event.getIdString());
                session = AgendaDataProvider.getSessionDetails(activity, sessionId, database);
                // Message 1 is sent only when the event and its id string both exist. Without it,
                // handler never fills the views and the progress bar stays shown.
                Message m = handler.obtainMessage();
                m.what = 1;
                handler.sendMessage(m);
            }
            } finally {
            if (db != null)
                db.close();
            readLock.unlock();
            }
        }
    };

    /**
     * A switch on DENIED matches no case in the click listener or handler, so the button text and
     * icon stay as they are and a click does nothing.
     */
    public enum PlannerStatus {
        ALLOWED,  //allowed to add item to planner
        DENIED,   //not allowed to add item to planner
        ADDED   //added to planner
    }

    /**
     * Each document cell carries its document id as its tag. That tag's string form is passed to
     * NetworkUtils.openUrl.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NetworkUtils.openUrl(getActivity(), v.getTag().toString());
        }
    };

    /**
     * Toggles the planner entry. The UI flips only when the store call returns true, so a failed
     * save or removal leaves the button as it was. Adding may also lead to a calendar entry;
     * removing never touches the calendar.
     */
    private View.OnClickListener plannerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (plannerStatus) {
                case ALLOWED:
                    if (isPlannerAllowed()) {
                        try {
                            Congress cg = congress.getCongress();
                            // Stats are reported only when the congress settings map has "stats"
                            // set to "on". The add path sends 1 and the remove path sends 2 as the
                            // stats action. Any exception during reporting is swallowed, so the
                            // toggle still completes.
                            if (cg.getSettings() != null && cg.getSettings().containsKey("stats") && cg.getSettings().get("stats").equals("on")) {
                                new SessionStatsTask(appContext).execute(cg.getName(),
                                        SessionStatsTask.buildStatsQuery(cg.getId(), eventId, "eve", 1,
                                                PreferencesStore.getOrCreateStatsUuid(appContext, cg.getName())));
                            }
                        } catch (Exception e) { /* noop */ }
                        plannerStatus = PlannerStatus.ADDED;
                        Button btn = (Button) v;
                        btn.setText(getString(R.string.session_event_list_view_del_from_planner));
                        Drawable dr = getResources().getDrawable(
                                R.drawable.del_from_planer);

                        btn.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

                            // The add-to-calendar preference is compared with the zero and one
                            // string resources. Zero shows NoticeDialog so the user can choose,
                            // one adds the entry at once, and any other value adds nothing.
                            String addToCalValue = Preferences.getAddToCalSetting(getActivity());
                        // Without session times the calendar step is skipped entirely, even though
                        // the planner entry was saved.
                        if (times != null) {
                            // Only the missing side is filled. For example, with localStartText
                            // set and localEndText null, only the end is taken, from times[3]
                            // converted to local time or from times[1] as is.
                            if (hasEventTable && localTimeEnabled) {
                                //if flag is true, then fetch local time
                                if (localStartText == null && localEndText == null) {
                                    localStartText = TimeUtils.toLocalTime(times[2]);
                                    localEndText = TimeUtils.toLocalTime(times[3]);
                                } else if (localStartText == null && localEndText != null) {
                                    localStartText = TimeUtils.toLocalTime(times[2]);
                                } else if (localStartText != null && localEndText == null) {
                                    localEndText = TimeUtils.toLocalTime(times[3]);
                                }
                            } else {
                                if (localStartText == null && localEndText == null) {
                                    localStartText = times[0];
                                    localEndText = times[1];
                                } else if (localStartText == null && localEndText != null) {
                                    localStartText = times[0];
                                } else if (localStartText != null && localEndText == null) {
                                    localEndText = times[1];
                                }
                            }

                            if (addToCalValue.equals(getString(R.string.zero))) {
                                NoticeDialog dialog = NoticeDialog.newInstance(EventDescriptionFragment.this);
                                dialog.show(getActivity().getSupportFragmentManager(),
                                        "Dialog");
                            } else if (addToCalValue.equals(getString(R.string.one))) {
                                addToCalendar();
                            }
                        }
                    }
                    break;
                case ADDED:
                    // isEventAdded removes the planner entry, and its true result is what allows
                    // the stats report and the switch back to the add state.
                    if (isEventAdded()) {
                        Congress cg = congress.getCongress();
                        if (cg.getSettings() != null && cg.getSettings().containsKey("stats") && cg.getSettings().get("stats").equals("on")) {
                            new SessionStatsTask(appContext).execute(cg.getName(),
                                    SessionStatsTask.buildStatsQuery(cg.getId(), eventId, "eve", 2,
                                            PreferencesStore.getOrCreateStatsUuid(appContext, cg.getName())));
                        }
                        plannerStatus = PlannerStatus.ALLOWED;
                        Button btn = (Button) v;
                        btn.setText(getString(R.string.session_event_list_view_add_to_planner));
                        Drawable dr = getResources().getDrawable(
                                R.drawable.add_to_planer);
                        btn.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                    }
                    break;
            }
        }
    };

    /**
     * Removes this event from the congress planner prefs and returns the provider's result. The
     * click listener treats true as a successful removal.
     */
    private boolean isEventAdded() {
        return PlannerActivityProvider.removeEventPref(
                congress.getCongressId(),
                eventId,
                getActivity().getApplicationContext());
    }

    /**
     * Saves this event into the congress planner prefs and returns the provider's result. The
     * click listener treats true as a successful add.
     */
    private boolean isPlannerAllowed() {
        return PlannerActivityProvider.saveEventPref(
                congress.getCongressId(),
                eventId,
                getActivity().getApplicationContext());
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. That is
     * why messages sent from loadRunnable's worker thread are handled there rather than on the
     * worker.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Guards against the fragment having detached while the worker loaded data. Views may
            // still be null if the message arrives before onCreateView has inflated them.
            if (getActivity() == null)
                return;

            // Only message 1 is handled. It fills the event sections when an event exists, then
            // sets up the stream area, the scroll view and the progress bar.
            if (msg.what == 1) {

                if (event != null) {
                    if (event.getTitle() != null) {
                        titleView.setText(event.getTitle());
                        titleView.setVisibility(View.VISIBLE);
                    }

                    // Maps each role name to its clickable people. A repeated role name replaces
                    // the earlier list under that key, so only the last role with that name is
                    // shown.
                    HashMap<String, List<TextSpanData>> others = null;
                    if (event.getRoleSpeakers() != null) {
                        others = new HashMap<String, List<TextSpanData>>();
                        for (int i = 0; i < event.getRoleSpeakers().size(); i++) {
                            RoleSpeakers roleSpeaker = event.getRoleSpeakers().get(i);
                            List<TextSpanData> inner = new ArrayList<>();
                            // The display name is the given name, a space and the family name,
                            // trimmed. A person whose trimmed name is empty is left out of the
                            // list.
                            for (Person p : roleSpeaker.getEntries()) {
                                String personVal = p.getName() + " " + p.getFamilyName();
                                TextSpanData textSpanData = new TextSpanData();
                                textSpanData.text = personVal.trim();
                                // The host activity must be a MainActivity; the cast throws
                                // otherwise. The span navigates by the person's id.
                                textSpanData.span = new NavigationSpan(p.getId(), (MainActivity) getActivity(),
                                        textSpanData.text.toString());
                                textSpanData.start = 0;
                                textSpanData.end = textSpanData.text.length();

                                SpannableString spanString = new SpannableString(textSpanData.text);
                                spanString.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (textSpanData.text.length() > 0) {
                                    inner.add(textSpanData);
                                }
                            }
                            others.put(roleSpeaker.getName(), inner);
                        }
                    }

                    // Accumulates every role as a header line followed by one line of names joined
                    // with ", ". For example, Chair with A and B gives "Chair\nA, B\n", and a role
                    // with no people still adds its header and an empty line.
                    SpannableString finalOthersText = new SpannableString("");

                    if (others != null) {
                        // HashMap iteration order is unspecified, so roles may appear in any
                        // order. Each pass appends the role header in sk and that role's names.
                        for (String k : others.keySet()) {
                            // sk is rebuilt from the text accumulated so far plus this role's
                            // header, so each pass appends to earlier roles instead of replacing
                            // them.
                            SpannableString sk = new SpannableString(TextUtils.concat(finalOthersText, k + "\n"));
                            SpannableString tmpText = new SpannableString("");
                            for (int i = 0; i < others.get(k).size(); i++) {
                                TextSpanData textSpanData = others.get(k).get(i);
                                SpannableString tmpSpan = new SpannableString(textSpanData.text);
                                tmpSpan.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (i == 0)
                                    tmpText = new SpannableString(tmpSpan);
                                else
                                    tmpText = new SpannableString(TextUtils.concat(tmpText, ", ", tmpSpan));
                            }
                            finalOthersText = new SpannableString(TextUtils.concat(sk, tmpText, "\n"));
                        }
                        // The label and the view are shown whenever the role list exists, even
                        // when it holds no roles and the text is empty.
                        othersView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                        othersView.setText(finalOthersText);
                        othersView.setMovementMethod(LinkMovementMethod.getInstance());

                        othersLabel.setVisibility(View.VISIBLE);
                        othersView.setVisibility(View.VISIBLE);
                    }

                    // There are three outcomes: voted with stats shows the stats box, not voted
                    // shows the rate button, and voted without stored stats shows neither.
                    if (RatingStore.paperRatingsEnabled) {

                        //get event stats
                        RateStatModel mDto = RatingStore.readPaperStats(getActivity(), congress.getCongressId(), eventId);
                        if (RatingStore.hasVoted(getActivity(), congress.getCongressId(), eventId, RatingStore.PAPER_TYPE) && mDto != null) {

                            // When results are hidden, fixed thank-you text replaces the vote
                            // count and average.
                            if (RatingStore.isHideResults(getActivity(), congress)) {
                                statsNovView.setText("Thank you!");
                                statsRateView.setText("Voted");
                            } else {
                                statsNovView.setText(String.valueOf(mDto.getNov()));
                                // The average is shown with two decimals in the default locale, so
                                // 4.333 becomes 4.33 and some locales use a comma as the
                                // separator.
                                statsRateView.setText(String.format("%1$.2f", mDto.getAvg()));
                            }

                            statsView.setVisibility(View.VISIBLE);
                        } else if (!RatingStore.hasVoted(getActivity(), congress.getCongressId(), eventId, RatingStore.PAPER_TYPE)) {
                            rateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rating needs a connection. Offline, a toast is shown and no
                                    // dialog opens.
                                    if (!NetworkUtils.isOnline(getActivity().getApplicationContext())) {
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    RateDialog rateDialog = RateDialog.newInstance(eventId, RatingStore.PAPER_TYPE, congress.getCongressId());
                                    // The dialog is shown through the child fragment manager, with
                                    // this event id, the paper rating type and the congress id.
                                    rateDialog.show(getChildFragmentManager(), "rateDialog");
                                }
                            });
                            rateButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // The location is placed inside HTML after the location label and shown in
                    // bold, so markup characters in it are interpreted by Html.fromHtml.
                    if (session != null) {
                        if (session.getLocation() != null) {
                            locationView.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>"
                                    + session.getLocation() + "</b>"));
                            locationView.setVisibility(View.VISIBLE);
                        }
                        // The session title becomes a link. Its span is built from the title text
                        // and sessionId, in the opposite argument order from the person spans.
                        if (session.getTitle() != null) {
                            String str = String.valueOf(session.getTitle());
                            TextSpanData textSpanData = new TextSpanData();
                            textSpanData.text = str.trim();
                            textSpanData.span = new NavigationSpan(textSpanData.text.toString(), sessionId,
                                    (MainActivity) getActivity());
                            textSpanData.start = 0;
                            textSpanData.end = textSpanData.text.length();
                            SpannableString spanString = new SpannableString(textSpanData.text);
                            spanString.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sessionDataView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                            sessionDataView.setText(spanString);
                            sessionDataView.setMovementMethod(LinkMovementMethod.getInstance());
                            sessionDataLabel.setVisibility(View.VISIBLE);
                            sessionDataView.setVisibility(View.VISIBLE);

                        }
                    }

                    // The button gets the shared planner listener. Its text and icon are then set
                    // from the status loaded by the worker.
                    addRemovePlannerButton.setVisibility(View.VISIBLE);
                    addRemovePlannerButton.setOnClickListener(plannerClickListener);
                    Drawable dr;
                    switch (plannerStatus) {
                        case ALLOWED:
                            addRemovePlannerButton.setText(getString(R.string.session_event_list_view_add_to_planner));
                            dr = getResources().getDrawable(
                                    R.drawable.add_to_planer);
                            addRemovePlannerButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

                            break;
                        case ADDED:
                            addRemovePlannerButton.setText(getString(R.string.session_event_list_view_del_from_planner));
                            dr = getResources().getDrawable(
                                    R.drawable.del_from_planer);

                            addRemovePlannerButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                            break;
                    }

                    addRemovePlannerButton.setVisibility(View.VISIBLE);

                    // Speakers are built the same way as role entries: trimmed full names with a
                    // navigation span each, and empty names dropped.
                    List<TextSpanData> speakers = null;
                    if (event.getSpeakers() != null) {
                        speakers = new ArrayList<TextSpanData>();
                        for (Person p : event.getSpeakers()) {
                            String key = p.getName() + " " + p.getFamilyName();
                            if (key != null && key.length() != 0) {
                                TextSpanData textSpanData = new TextSpanData();
                                textSpanData.text = key.trim();
                                textSpanData.span = new NavigationSpan(p.getId(), (MainActivity) getActivity(),
                                        textSpanData.text.toString());
                                textSpanData.start = 0;
                                textSpanData.end = textSpanData.text.length();

                                SpannableString spanString = new SpannableString(textSpanData.text);
                                spanString.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (textSpanData.text.length() > 0) {
                                    speakers.add(textSpanData);
                                }
                            }
                        }
                    }

                    // Names are joined with ", ". If every name was dropped, the text stays null,
                    // which TextView shows as empty, while the separator and label are still made
                    // visible.
                    if (speakers != null) {
                        SpannableString finalSpeakersText = null;
                        for (TextSpanData textSpanData : speakers) {
                            SpannableString calendarStart = new SpannableString(textSpanData.text);
                            calendarStart.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (finalSpeakersText == null)
                                finalSpeakersText = new SpannableString(calendarStart);
                            else
                                finalSpeakersText = new SpannableString(
                                        TextUtils.concat(finalSpeakersText, ", ", calendarStart));
                        }

                        speakersView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                        speakersView.setText(finalSpeakersText);
                        speakersView.setMovementMethod(LinkMovementMethod.getInstance());
                        speakersSeparator.setVisibility(View.VISIBLE);
                        speakersLabel.setVisibility(View.VISIBLE);
                        speakersView.setVisibility(View.VISIBLE);
                    }

                    // Authors follow the same build and join as speakers, with no separator view.
                    List<TextSpanData> authors = null;
                    if (event.getAuthors() != null) {
                        authors = new ArrayList<TextSpanData>();
                        for (Person p : event.getAuthors()) {
                            String key = p.getName() + " " + p.getFamilyName();
                            if (key != null && key.length() != 0) {
                                TextSpanData textSpanData = new TextSpanData();
                                textSpanData.text = key.trim();
                                textSpanData.span = new NavigationSpan(p.getId(), (MainActivity) getActivity(),
                                        textSpanData.text.toString());
                                textSpanData.start = 0;
                                textSpanData.end = textSpanData.text.length();

                                SpannableString spanString = new SpannableString(textSpanData.text);
                                spanString.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (textSpanData.text.length() > 0) {
                                    authors.add(textSpanData);
                                }
                            }
                        }
                    }

                    if (authors != null) {
                        SpannableString finalAuthorsText = null;
                        for (TextSpanData textSpanData : authors) {
                            SpannableString calendarStart = new SpannableString(textSpanData.text);
                            calendarStart.setSpan(textSpanData.span, textSpanData.start, textSpanData.end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (finalAuthorsText == null)
                                finalAuthorsText = new SpannableString(calendarStart);
                            else
                                finalAuthorsText = new SpannableString(
                                        TextUtils.concat(finalAuthorsText, ", ", calendarStart));
                        }

                        authorsView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                        authorsView.setText(finalAuthorsText);
                        authorsView.setMovementMethod(LinkMovementMethod.getInstance());

                        authorsLabel.setVisibility(View.VISIBLE);
                        authorsView.setVisibility(View.VISIBLE);
                    }

                    // Event dates are used when both are non-blank. Otherwise the session's dates
                    // are used when the session was loaded.
                    if (!isBlank(event.getStartDate()) && !isBlank(event.getEndDate())) {
                        // For a value shaped like yyyy-MM-dd HH:mm:ss, the text before the last
                        // space is the date. The time part runs from that space to one character
                        // before the end, for example " 09:30:0", and cutting it at its last colon
                        // leaves " 09:30". The string therefore needs a space and a colon, or
                        // substring throws.
                        String s = event.getStartDate();
                        // Event times are converted from the event's UTC fields only when the
                        // event table flag and the preference are both set.
                        if (hasEventTable && localTimeEnabled) {
                            //if flag is true, then fetch local time
                            s = TimeUtils.toLocalTime(event.getStartUtc());
                        }
                        String startDate = s.substring(0, s.lastIndexOf(' '));
                        String startTime = s.substring(s.lastIndexOf(' '), s.length() - 1);
                        startDateView.setText(Html.fromHtml(
                                formatDate(startDate) + ", <b><font color=\"orange\">" + startTime.substring(0, startTime.lastIndexOf(":")) + "</font></b> -"));
                        startDateView.setVisibility(View.VISIBLE);

                        String eds = event.getEndDate();
                        if (hasEventTable && localTimeEnabled) {
                            //if flag is true, then fetch local time
                            eds = TimeUtils.toLocalTime(event.getEndUtc());
                        }
                        String endTime = eds.substring(eds.lastIndexOf(' '), eds.length() - 1);
                        endDateView.setText(Html.fromHtml("<b><font color=\"orange\">" + endTime.substring(0, endTime.lastIndexOf(":")) + "</font></b>"));
                        endDateView.setVisibility(View.VISIBLE);
                    }  else if (session != null) {
                    	String s = session.getStartTime();
                        if (hasEventTable && localTimeEnabled && session.getStartTimeUtc() != null) {
                            //if flag is true, then fetch local time
                            s = TimeUtils.toLocalTime(session.getStartTimeUtc());
                        }
                    	String startDate = s.substring(0, s.lastIndexOf(' '));
                        String startTime = s.substring(s.lastIndexOf(' '), s.length() - 1);
                        startDateView.setText(Html.fromHtml(
                                formatDate(startDate) + ", <b>" + startTime.substring(0, startTime.lastIndexOf(":")) + "</b> -"));
                        startDateView.setVisibility(View.VISIBLE);

                        String eds = session.getEndTime();
                        if (hasEventTable && localTimeEnabled && session.getEndTimeUtc() != null) {
                            //if flag is true, then fetch local time
                            eds = TimeUtils.toLocalTime(session.getEndTimeUtc());
                        }
                        String endTime = eds.substring(eds.lastIndexOf(' '), eds.length() - 1);
                        endDateView.setText(Html.fromHtml("<b>" + endTime.substring(0, endTime.lastIndexOf(":")) + "</b>"));
                        endDateView.setVisibility(View.VISIBLE);
                    }

                    // The description is loaded into the formatted web view and made visible
                    // whenever an event exists.
                    String description = event.getDescription();
                    descriptionView.loadFormattedText(description);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Each document becomes a tappable download cell appended to the links
                    // container. The container is looked up through the activity's view hierarchy,
                    // not this fragment's own view.
                    if (event.getDocuments() != null) {
                        documentsLabel.setVisibility(View.VISIBLE);
                        for (Document document : event.getDocuments()) {
                            TextView tableCell = new RobotoLightTextView(getActivity());
                            tableCell.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT));
                            String name = document.getName();
                            // A blank name falls back to the generic download label. Any other
                            // name is shown trimmed and upper-cased.
                            if (isBlank(document.getName())) {
                                tableCell.setText(getResources().getString(R.string.event_description_download_materials));
                            } else {
                                tableCell.setText(name.trim().toUpperCase());
                            }
                            tableCell.setBackgroundColor(getResources().getColor(
                                    android.R.color.transparent));
                            // The document id stored as the tag is what tagClickListener later
                            // opens.
                            tableCell.setTag(document.getId());
                            tableCell.setTextColor(getResources().getColor(R.color.tab_bg_blue_active));
                            tableCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.presentation_doc_font));
                            // Padding and margins here are raw pixel values, while the text size
                            // comes from a dimension resource in pixels.
                            tableCell.setPadding(3, 5, 5, 5);
                            tableCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                            tableCell.setCompoundDrawablesWithIntrinsicBounds(R.drawable.av_download, 0, 0, 0);
                            tableCell.setOnClickListener(tagClickListener);
                            LinearLayout cellPlaceholder = (LinearLayout) getActivity().findViewById(
                                    R.id.event_description_links_container);
                            cellPlaceholder.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(10, 2, 0, 0);
                            cellPlaceholder.addView(tableCell, layoutParams);

                        }
                    }
                }

                if (stream != null) {
                    // PlayerFactory may return null for a stream. In that case a placeholder is
                    // shown that opens the stream link in another app.
                    playerRef = new WeakReference<>(PlayerFactory.createPlayer(getContext(), stream));
                    if (playerRef.get() == null) {
                        streamPlaceholder.setVisibility(View.VISIBLE);
                        playerView.setVisibility(View.GONE);
                        streamPlaceholder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // If no installed app can handle the link,
                                    // ActivityNotFoundException is caught and a toast asks for a
                                    // browser.
                                    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(stream.getStreamLink()));
                                    startActivity(launch);
                                } catch (ActivityNotFoundException anfe) {
                                    Toast.makeText(getContext(), "No application can handle this request."
                                            + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                                    anfe.printStackTrace();
                                }
                            }
                        });

                    } else if (playerRef.get() != null) {
                        // Restores the position and play state saved in onPause or onSaveInstanceState, or read back in
                        // onViewStateRestored.
                        playerRef.get().seekTo(seekPosition);
                        playerRef.get().setPlayWhenReady(playWhenReady);
                        playerView.setPlayer(playerRef.get());

                        streamPlaceholder.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    streamPlaceholder.setVisibility(View.GONE);
                    playerView.setVisibility(View.GONE);
                }

                // In landscape, a native stream fills the screen: the player takes the whole
                // layout and the scrolling details are hidden. In any other case the details stay
                // visible.
                if (stream !=null && stream.getBehaviour() == LinkName.NATIVE) {
                    if(getActivity() !=null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        scrollView.setVisibility(View.GONE);
                        getActivity().setTheme(R.style.Theme_AppCompat_NoActionBar);
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                    }
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                }

                // The progress bar is hidden last, after all sections are filled.
                progressBar.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Parses a yyyy-MM-dd date and renders it as weekday, month and day in the default locale. On
     * a ParseException, date stays null before format is called.
     */
    private String formatDate(String str) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = originalFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat returnFormat = new SimpleDateFormat("EEE, MMM d");
        return returnFormat.format(date);
    }

    /**
     * The id is stored under "event_id", the key onCreate reads back.
     */
    public static EventDescriptionFragment newInstance(int eventId) {
        EventDescriptionFragment fragment = new EventDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The time-zone preference is read once here, so a change to it only applies to a newly
        // created fragment.
        super.onCreate(savedInstanceState);
        this.appContext = getActivity().getApplicationContext();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localTimeEnabled = Preferences.getChangeTimeZone(getContext());
        // fetch eventId
        Bundle bundle = getArguments();
        // Without the argument, eventId stays 0.
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey("event_id")) {
            eventId = bundle.getInt("event_id");
        }
    }

    /**
     * Looks up the confirmation dialog by the "Dialog" tag it was shown with and dismisses it if
     * it is present.
     */
    public void dismissDialog() {
        DialogFragment df = (DialogFragment) getParentFragmentManager().findFragmentByTag("Dialog");

        if (df != null) {
            df.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The notes item is always shown. It opens NotesFragmentActivity for this event, passing
        // type "event", the event id and fromDrawer false.
        inflater.inflate(R.menu.event_menu, menu);
        MenuItem item = menu.findItem(R.id.event_menu_notes);
        item.setVisible(true);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent notesActivity = new Intent(getContext(), NotesFragmentActivity.class);
                notesActivity.putExtra("type", "event");
                notesActivity.putExtra("id", eventId);
                notesActivity.putExtra("fromDrawer", false);
                startActivity(notesActivity);
                return true;
            }
        });

        final Congress c = congress.getCongress();
        // Chat appears only when the congress settings map has "p_chat" equal to "true", ignoring
        // case.
        if (c.getSettings() != null && c.getSettings().containsKey("p_chat") && c.getSettings().get("p_chat").equalsIgnoreCase("true")) {
            MenuItem itemChat = menu.findItem(R.id.event_menu_chat);
            itemChat.setVisible(true);
            itemChat.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (NetworkUtils.isOnline(getActivity().getApplicationContext())) {
                        SharedPreferences s = PreferencesStore.getChatSettings(getActivity().getApplicationContext());

                        String nickname = PreferencesStore.getUserNickname(s);
                        String uuid = PreferencesStore.getUserUuid(s);
                        // A missing nickname or UUID opens the nickname dialog first. Otherwise
                        // chat opens only if the host activity implements ChatHost, and nothing
                        // happens if it does not.
                        if (nickname == null || uuid == null) {
                            FragmentManager fm =  getParentFragmentManager();
                            NicknameDialog.newInstance(congress.getCongressId(), "presentation", eventId).show(fm, "fragment_chat_nickname");

                        } else {
                            FragmentActivity activity = getActivity();
                            if (activity != null && activity instanceof NicknameDialog.ChatHost) {
                                ((NicknameDialog.ChatHost) activity).openChat(nickname, congress.getCongressId(), "presentation", eventId);
                            }
                        }
                    } else {
                        // Chat needs a connection; offline, only a toast is shown.
                        Toast.makeText(getActivity().getApplicationContext(), R.string.chat_requires_internet_connection, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.warn("EventDescriptionFragment", "onCreateView");
        // The options menu is enabled here, so onCreateOptionsMenu runs for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.new_event_description, container, false);
        titleView = (RobotoTextView) view.findViewById(R.id.event_description_title);
        locationView = (RobotoTextView) view.findViewById(R.id.event_description_location);

        sessionDataLabel = (RobotoTextView) view.findViewById(R.id.event_description_session_data_label);
        sessionDataView = (RobotoTextView) view.findViewById(R.id.event_description_session_data);

        authorsLabel = (RobotoTextView) view.findViewById(R.id.event_description_authors_label);
        authorsView = (RobotoTextView) view.findViewById(R.id.event_description_authors);
        speakersLabel = (RobotoTextView) view.findViewById(R.id.event_description_speakers_label);
        speakersView = (RobotoTextView) view.findViewById(R.id.event_description_speakers);

        othersView = (RobotoTextView) view.findViewById(R.id.event_description_others);
        othersLabel = (RobotoTextView) view.findViewById(R.id.event_description_others_label);

        startDateView = (RobotoTextView) view.findViewById(R.id.event_description_start_date);
        endDateView = (RobotoTextView) view.findViewById(R.id.event_description_end_date);
        descriptionView = (WebViewFormatted) view.findViewById(R.id.event_description_desc);
        documentsLabel = (TextView) view.findViewById(R.id.event_description_documents_label);
        addRemovePlannerButton = (Button) view.findViewById(R.id.event_description_add_del_planner);
        speakersSeparator = (View) view.findViewById(R.id.event_description_speakers_separator);
        scrollView = (NestedScrollView) view.findViewById(R.id.event_description_scrollview);
        progressBar = (ProgressBar) view.findViewById(R.id.event_description_progress_large);
        playerView = (PlayerView) view.findViewById(R.id.event_stream_player);
        streamPlaceholder = (RelativeLayout) view.findViewById(R.id.event_stream_placeholder);
        playerLayout = (RelativeLayout) view.findViewById(R.id.player_layout);

        statsView = (LinearLayout) view.findViewById(R.id.event_description_stats_view);
        statsNovView = (TextView) view.findViewById(R.id.event_description_stats_nov);
        statsRateView = (TextView) view.findViewById(R.id.event_description_stats_rate);
        rateButton = (ImageButton) view.findViewById(R.id.event_description_rate_button);

        AnimationHelper.startAnimation(scrollView, 1, 200);
        AnimationHelper.startAnimation(progressBar, 2, 50);

        // The load thread starts only after every view field is bound, because handler writes to
        // them. When the inherited initialized flag is already set, no load is started.
        if (!getInitialized()) {
            Thread t = new Thread(loadRunnable);
            t.start();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops playback and drops the reference, so later lifecycle calls see no player.
        if (playerRef != null && playerRef.get() != null) {
            playerRef.get().stop();
            playerRef = new WeakReference<>(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses the player and records its position, so the next player created by handler
        // resumes from there.
        if (playerRef != null && playerRef.get() != null) {
            playerRef.get().setPlayWhenReady(false);
            seekPosition = playerRef.get().getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the state only once a player reference has existed. A cleared reference is saved
        // as not playing at position 0.
        if (playerRef != null) {
            outState.putBoolean("playWhenReadyForEvent", playerRef.get() != null ? playerRef.get().getPlayWhenReady() : false);
            outState.putLong("seekToForEvent", playerRef.get() != null ? playerRef.get().getCurrentPosition() : 0);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the values saved under the same two keys, defaulting to not playing at position
        // 0.
        if (savedInstanceState != null) {
            playWhenReady = savedInstanceState.getBoolean("playWhenReadyForEvent", false);
            seekPosition = savedInstanceState.getLong("seekToForEvent", 0);
        }
    }

    /**
     * True for null and for strings that are empty or only whitespace.
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().equals("");
    }

    @Override
    public void onRatingSubmitted(DialogFragment dialog) {
        RateStatModel mDto = RatingStore.readPaperStats(getActivity(), congress.getCongressId(), eventId);
        if (mDto!=null) {
            if (RatingStore.isHideResults(getActivity(), congress)) {
                statsNovView.setText("Thank you!");
                statsRateView.setText("Voted");
            } else {
                statsNovView.setText(String.valueOf(mDto.getNov()));
                statsRateView.setText(String.format("%1$.2f", mDto.getAvg()));
            }
            rateButton.setVisibility(View.GONE);
            statsView.setVisibility(View.VISIBLE);

            // canRate is cleared before the dismiss so the rate dialog can no longer be used to
            // rate.
            if (dialog instanceof RateDialog) {
                ((RateDialog) dialog).canRate = false;
            }

            dialog.dismiss();
        }
    }

    /**
     * Builds a calendar entry for this event. The description lists the event-zone times, then the
     * local times, the stream link and the event description, and the start and end are parsed
     * into epoch milliseconds.
     */
    public void addToCalendar() {
        String startDate = event.getStartDate();
        String endDate = event.getEndDate();
        String description = "";

        // A null start or end simply leaves that part out of the event-zone line.
        if (startDate != null) {
        	description += getString(R.string.add_to_cal_eventtz) + startDate;
        }

        if (endDate != null) {
        	description += " - " + endDate + "\n";
        }

        //checking if flag is true and has sql table after update
        if (hasEventTable && event.getStartUtc() != null) {
            //if flag is true, then fetch local time
            startDate = TimeUtils.toLocalTime(event.getStartUtc());
            endDate = TimeUtils.toLocalTime(event.getEndUtc());
        //if sql table does not have event table yet then fetch time by old way 
        } else if (times != null) {
            if (hasSessionTable) {
                //if flag is true, then fetch local time 
                if (startDate == null && endDate == null) {
                    startDate = TimeUtils.toLocalTime(times[2]);
                    endDate = TimeUtils.toLocalTime(times[3]);
                } else if (startDate == null && endDate != null) {
                    startDate = TimeUtils.toLocalTime(times[2]);
                } else if (startDate != null && endDate == null) {
                    endDate = TimeUtils.toLocalTime(times[3]);
                }
            } else {
                if (startDate == null && endDate == null) {
                    startDate = times[0];
                    endDate = times[1];
                } else if (startDate == null && endDate != null) {
                    startDate = times[0];
                } else if (startDate != null && endDate == null) {
                    endDate = times[1];
                }
            }

        }

        // Missing values are concatenated as the text "null".
        description += (getString(R.string.add_to_cal_localtz) + startDate + " - " + endDate + "\n");

        if (stream != null) {
            description += stream.getStreamLink() + "\n";
        }

        // Both values are boxed so they stay null when parsing fails; a failed start parse also
        // leaves the end unparsed. They are then passed to CalendarHelper as they are.
        Long calendarStartLong = null;
        Long calendarEndLong = null;

        try {
            // Both strings must match yyyy-MM-dd HH:mm:ss for the calendar times to be set.
            Date d = dateFormat.parse(startDate);
            calendarStartLong = d.getTime();
            Date d2 = dateFormat.parse(endDate);
            calendarEndLong = d2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        description += event.getDescription();

        // The location comes from the session, not the event, and is null without a session.
        CalendarHelper.addEvent(event.getTitle(), description,
                session != null ? session.getLocation() : null, calendarStartLong, calendarEndLong, getActivity());

        // Closes the confirmation dialog, if one is open, once the entry has been handed to
        // CalendarHelper.
        DialogFragment df = (DialogFragment) getParentFragmentManager().findFragmentByTag("Dialog");

        if (df != null) {
            df.dismiss();
        }
    }

}
