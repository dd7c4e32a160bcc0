/*
 * Drives the downloaded medsummit congress through Robolectric activities against the server from
 * StubServerTest. It checks session and event screens, My agenda, the device calendar handoff,
 * ratings and the meeting account flow. Most tests start from home(), move with tapRow,
 * Screens.tap and back, and idle the main looper after each action so that posted UI work runs
 * before the assertions. Started activities don't run by themselves: calendarInsert and
 * b2matchDialog drain the application's queue of started intents, so each call consumes what it
 * reads. Results are checked through what the app stores, via PlannerActivityProvider, RatingStore
 * and shared preferences.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import app.planner.PlannerActivityProvider;
import pl.bramevex.euromit2023.R;
import stub.StubServer;

/** Sessions, events, My agenda, device calendar, ratings and B2Match meetings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AgendaTest extends StubServerTest {
    /** The congress home (agenda) reached from the app's start. */
    private static Activity home() throws Exception {
        // Downloading returns the home screen's intent. The wait for a known session title gives
        // the asynchronous load up to 20 seconds before the test goes on.
        Activity a = Screens.launch(Screens.downloadCongress("medsummit"));
        Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), "Genetics and Medicine") != null, 20_000);
        return a;
    }

    private static List<String> texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    private static void waitFor(Activity a, String text) throws InterruptedException {
        try {
            // Searches the whole window's view tree. On timeout, the failure lists every text on
            // screen, which shows which screen was reached instead.
            Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), text) != null, 20_000);
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + texts(a));
        }
    }

    /** Taps the list row that shows text, as a finger on an AdapterView's row would. */
    private static void tapRow(Activity a, String text) throws InterruptedException {
        waitFor(a, text);
        // The found view is usually a label inside the row. The loop climbs until the parent is
        // the AdapterView, so v becomes the row itself, which is what getPositionForView and
        // performItemClick expect.
        View v = Screens.find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        // Item clicks post their work, so the looper is idled before the caller looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog fragment shown under tag. */
    private static void pressDialog(Activity a, String tag, int which) throws InterruptedException {
        // The dialog fragment is added asynchronously, so this waits for it. which is one of the
        // AlertDialog.BUTTON_* constants.
        Screens.idleUntil(() -> ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null, 5_000);
        DialogFragment d = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        // Both the down and the up event are sent, as a real key press would send them.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest started activity that asks the device's calendar to insert an event. */
    private static Intent calendarInsert() {
        Intent cal = null;
        // Every started intent is drained and the last matching calendar insert is kept, so an
        // older one can't hide the newest. The queue is empty afterwards.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (Intent.ACTION_INSERT.equals(i.getAction()) && CalendarContract.Events.CONTENT_URI.equals(i.getData())) cal = i;
        }
        // This fails when no activity asked the calendar to insert an event since the queue was
        // last drained.
        assertNotNull(cal);
        return cal;
    }

    private static int congressId(Activity a) {
        // Works only when the activity is a MainActivity. Reading the id from its congress context
        // makes the planner checks use the congress the screens show.
        return ((app.common.MainActivity) a).getCongressContext().getCongressId();
    }

    @Test
    public void sessionScreenShowsSessionAndEventsAndPlansIt() throws Exception {
        Activity a = home();
        tapRow(a, "Genetics and Medicine");
        waitFor(a, "Gene therapy");
        assertTrue(texts(a).containsAll(Arrays.asList("Chairs:", "Eva Novak", "Location: Hall B", "From genome to clinic.", "Genome sequencing in clinic")));
        Context ctx = RuntimeEnvironment.getApplication();
        Screens.tap(a, "Add to My agenda");
        // Planning is checked directly in the planner store for session 4, right after the tap.
        assertTrue(PlannerActivityProvider.isSessionPlanned(ctx, 4, congressId(a)));
        waitFor(a, "Remove from My agenda");
        Screens.idleUntil(() -> server.getStats().toString().contains("ses"), 10_000);
        // "ask every time": the notice dialog asks, Add hands the session to the device calendar
        pressDialog(a, "Dialog", AlertDialog.BUTTON_POSITIVE);
        // The calendar intent carries the session title as the event title.
        assertEquals("Genetics and Medicine", calendarInsert().getStringExtra(CalendarContract.Events.TITLE));
        Screens.tap(a, "Remove from My agenda");
        assertFalse(PlannerActivityProvider.isSessionPlanned(ctx, 4, congressId(a)));
    }

    @Test
    public void sessionStreamNotesPersonAndEventLinks() throws Exception {
        Activity a = home();
        tapRow(a, "Future of Digital Health");
        waitFor(a, "Apps for patients");
        // Once the screen has loaded, the stream player is visible and already has a player bound.
        com.google.android.exoplayer2.ui.PlayerView player = a.findViewById(R.id.session_stream_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertNotNull(player.getPlayer());
        // the notes menu opens the note of this session
        Screens.tap(a, "Notes");
        // Notes open in a separate activity; its intent carries the item kind and id, here session
        // 7.
        Intent notes = Screens.nextStarted(a, 5_000);
        assertEquals("pl.bramevex.myconf.activities.NotesFragmentActivity", notes.getComponent().getClassName());
        assertEquals("session", notes.getStringExtra("type"));
        assertEquals(7, notes.getIntExtra("id", 0));
        // the chair's name opens the person screen
        TextView chairs = a.findViewById(R.id.session_info_chairs);
        // The chair name is a clickable span, not a view of its own, so the test calls the first
        // span's onClick directly and then idles the looper.
        assertEquals("John Smith", chairs.getText().toString());
        ((Spanned) chairs.getText()).getSpans(0, chairs.length(), ClickableSpan.class)[0].onClick(chairs);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(a, "Chaired sessions");
        assertTrue(texts(a).contains("Apps for patients"));
        // Goes back from the person screen to the session screen.
        back(a);
        // an event opens the event screen: the presentation with its speakers and other roles
        Screens.idleUntil(() -> {
            ((android.widget.ListView) a.findViewById(R.id.sessioneventslist)).setSelection(2);
            // Each retry selects row 2 of the events list so that it gets laid out; until then the
            // event text may not exist as a view.
            return Screens.find(a.getWindow().getDecorView(), "Health data and privacy") != null;
        }, 20_000);
        tapRow(a, "Health data and privacy");
        waitFor(a, "Other roles");
        // Other roles come as one text per role with a trailing newline, which is why the expected
        // string ends in one.
        assertTrue(texts(a).containsAll(Arrays.asList("Speakers", "Anna Kowalska", "Moderator\nTomasz Wisniewski\n")));
    }

    @Test
    public void eventScreenShowsPresentationAndItsActions() throws Exception {
        Activity a = home();
        // The event screen is reached through its session: first the session row, then the event
        // row inside it.
        tapRow(a, "Opening Ceremony");
        tapRow(a, "Keynote: Medicine in ten years");
        waitFor(a, "KEYNOTE SLIDES");
        assertTrue(texts(a).containsAll(Arrays.asList("Session", "Opening Ceremony", "Speakers", "Authors", "John Smith")));
        com.google.android.exoplayer2.ui.PlayerView player = a.findViewById(R.id.event_stream_player);
        assertNotNull(player.getPlayer());
        assertEquals(View.VISIBLE, a.findViewById(R.id.event_description_rate_button).getVisibility());
        Screens.tap(a, "KEYNOTE SLIDES");
        Intent doc = Screens.nextStarted(a, 5_000);
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        // The document link resolves against the server's base URL.
        assertEquals(server.getBaseUrl() + "/docs/keynote.pdf", doc.getDataString());
        Screens.tap(a, "Notes");
        Intent notes = Screens.nextStarted(a, 5_000);
        assertEquals("event", notes.getStringExtra("type"));
        // The event's notes use kind "event" and id 2, which is also the id checked in the planner
        // below.
        assertEquals(2, notes.getIntExtra("id", 0));
        Context ctx = RuntimeEnvironment.getApplication();
        Screens.tap(a, "Add to My agenda");
        assertTrue(PlannerActivityProvider.isEventPlanned(ctx, 2, congressId(a)));
        pressDialog(a, "Dialog", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Keynote: Medicine in ten years", calendarInsert().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void myAgendaShowsPlannedItemsPerDayAndRemovalUpdatesIt() throws Exception {
        Activity a = home();
        tapRow(a, "Genetics and Medicine");
        Screens.tap(a, "Add to My agenda");
        // NEGATIVE declines the calendar question; only planning matters in this test.
        pressDialog(a, "Dialog", AlertDialog.BUTTON_NEGATIVE);
        back(a);
        tapRow(a, "Heart Failure Today");
        tapRow(a, "Drugs for heart failure");
        Screens.tap(a, "Add to My agenda");
        pressDialog(a, "Dialog", AlertDialog.BUTTON_NEGATIVE);
        Screens.tap(a, "My agenda");
        waitFor(a, "Genetics and Medicine");
        waitFor(a, "Drugs for heart failure");
        // medsummit's first day is yesterday in the stand-in's zone (congresses.json), its second today
        LocalDate first = LocalDate.now(ZoneId.of("Europe/Warsaw")).minusDays(1);
        // Day headers are matched in English, as a short weekday, the day number and a short
        // month.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
        String firstDay = day.format(first), secondDay = day.format(first.plusDays(1));
        assertTrue(texts(a).containsAll(Arrays.asList(firstDay, secondDay, "Heart Failure Today")));
        tapRow(a, "Genetics and Medicine");
        Screens.tap(a, "Remove from My agenda");
        back(a);
        waitFor(a, "Drugs for heart failure");
        // Genetics and Medicine was the only planned item of the second day. Removing it drops
        // that day's header as well, while the first day's event stays.
        assertFalse(texts(a).contains(secondDay));
        assertFalse(texts(a).contains("Genetics and Medicine"));
    }

    @Test
    public void conferenceInfoOpensFromTheDayList() throws Exception {
        Activity a = home();
        // The info button's label is "i". Its intent is launched by hand because started
        // activities don't run on their own here.
        Screens.tap(a, "i");
        Intent info = Screens.nextStarted(a, 5_000);
        Activity d = Screens.launch(info);
        waitFor(d, "Main Scientific Programme");
    }

    /** The device's calendar list as the calendar provider answers it: one calendar, id 3. */
    private static final class Calendars extends org.robolectric.fakes.BaseCursor {
        /**
         * Only these methods forward to the MatrixCursor; the other BaseCursor methods keep their
         * defaults.
         */
        private final android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[] {"_id", "calendar_displayName"});

        Calendars() {
            // The one calendar has id "3". The id is given as a string, and that string is what
            // the account later saves as user_cal_id.
            rows.addRow(new Object[] {"3", "Work"});
        }

        @Override public int getCount() { return rows.getCount(); }
        @Override public boolean moveToFirst() { return rows.moveToFirst(); }
        @Override public boolean moveToNext() { return rows.moveToNext(); }
        @Override public int getColumnIndex(String name) { return rows.getColumnIndex(name); }
        @Override public String getString(int i) { return rows.getString(i); }
        @Override public void close() { rows.close(); }
    }

    @Test
    public void b2matchAccountSyncsMeetingsIntoCalendarAndMyAgenda() throws Exception {
        android.app.Application ctx = RuntimeEnvironment.getApplication();
        // Both calendar permissions are granted up front, so reading calendars and inserting
        // events needs no prompt.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);
        // Queries of the calendars URI get the one-row cursor, which is why the saved calendar id
        // is "3".
        shadowOf(ctx.getContentResolver()).setCursor(android.net.Uri.parse("content://com.android.calendar/calendars"), new Calendars());
        Intent homeIntent = Screens.downloadCongress("medsummit");
        Activity first = Screens.launch(homeIntent);
        // Starting the home screen asks for the account. b2matchDialog drains the started intents
        // to find that question, which is then launched by hand.
        Activity dialog = Screens.launch(b2matchDialog(ctx));
        ((TextView) dialog.findViewById(R.id.b2match_user_id)).setText("4711");
        ((android.widget.CheckBox) dialog.findViewById(R.id.b2match_sync)).setChecked(true);
        dialog.findViewById(R.id.b2match_save_button).performClick();
        // Saving finishes the dialog and writes the user id and chosen calendar id to preferences
        // named after the congress.
        assertTrue(dialog.isFinishing());
        android.content.SharedPreferences account = ctx.getSharedPreferences("b2match_congress_medsummit", Context.MODE_PRIVATE);
        assertEquals("4711", account.getString("user_id", null));
        assertEquals("3", account.getString("user_cal_id", null));
        // back in the congress, the meetings are fetched, kept, put into the calendar and into My agenda
        first.finish();
        // The home screen is started again after the old one is finished, so the saved account is
        // in place when it starts.
        Activity a = Screens.launch(homeIntent);
        // Waits until the storage holds data for this congress, the sign that the meetings were
        // fetched and kept.
        Screens.idleUntil(() -> app.alarm.B2MatchStorage.getInstance().read(ctx, "medsummit") != null, 20_000);
        List<String> titles = new ArrayList<>();
        // Only inserts into the events table count. Each must target calendar 3, and the titles
        // must come in the order checked below.
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement i : shadowOf(ctx.getContentResolver()).getInsertStatements()) {
            if (i.getUri().equals(CalendarContract.Events.CONTENT_URI)) {
                assertEquals(3, (int) i.getContentValues().getAsInteger(CalendarContract.Events.CALENDAR_ID));
                titles.add(i.getContentValues().getAsString(CalendarContract.Events.TITLE));
            }
        }
        assertEquals(Arrays.asList("Meeting with Adam Sales", "Meeting with Beata Market", "Meeting with Carl Booth"), titles);
        Screens.tap(a, "My agenda");
        waitFor(a, "Meeting with Adam Sales");
        tapRow(a, "Meeting with Adam Sales");
        // The meeting's screen shows the title and the company joined by a newline in one text.
        waitFor(a, "Meeting with Adam Sales\nMedTech Devices Ltd");
    }

    @Test
    public void ratingsAreSentOnceAndStatsShown() throws Exception {
        // Builds a TLS context from the keystore file, using the Conscrypt provider, so a second
        // StubServer can answer HTTPS on port 443. That server is given the main server's base
        // URL.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream("target/stub-tls.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS", "Conscrypt");
        ssl.init(kmf.getKeyManagers(), null, null);
        StubServer rating = StubServer.startHttps(443, ssl, server.getBaseUrl());
        try {
            Activity a = home();
            Context ctx = RuntimeEnvironment.getApplication();
            int cid = congressId(a);
            // Waits until stats for session 2 are stored locally, so the session screen has them
            // when it opens.
            Screens.idleUntil(() -> ratings.RatingStore.readSessionStats(ctx, cid, 2) != null, 20_000);
            tapRow(a, "Heart Failure Today");
            waitFor(a, "Drugs for heart failure");
            assertEquals(View.VISIBLE, a.findViewById(R.id.session_info_rate_button).getVisibility());
            rate(a, R.id.session_info_rate_button, 4);
            // The new average appears after the vote is sent, and exactly one rating has reached
            // the rating server.
            waitFor(a, "4.20");
            assertTrue(texts(a).contains("5"));
            assertEquals(1, rating.getRatings().size());
            assertTrue(ratings.RatingStore.hasVoted(ctx, cid, 2, ratings.RatingStore.SESSION_TYPE));
            back(a);
            tapRow(a, "Heart Failure Today");
            waitFor(a, "4.20");
            // Reopened, the session still shows the average, but the rate button is gone because
            // the vote is stored.
            assertEquals(View.GONE, a.findViewById(R.id.session_info_rate_button).getVisibility());
            // a paper on its event screen: 3 votes fetched at the start, then this one
            tapRow(a, "Drugs for heart failure");
            waitFor(a, "TRIAL SUMMARY");
            rate(a, R.id.event_description_rate_button, 4);
            waitFor(a, "4.25");
            // The paper vote is stored under PAPER_TYPE with id 3, apart from the session vote,
            // and the rating server now holds two ratings.
            assertTrue(ratings.RatingStore.hasVoted(ctx, cid, 3, ratings.RatingStore.PAPER_TYPE));
            assertEquals(2, rating.getRatings().size());
        } finally {
            // Stopped in finally, so port 443 is released even when an assertion fails.
            rating.stop();
        }
    }

    /** The B2Match account question that the congress home started, or null. */
    private static Intent b2matchDialog(android.app.Application app) {
        // Drains started intents until the question is found. Any intents before it are consumed
        // and can't be found by later lookups.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("B2MatchAccountDialog")) return i;
        }
        return null;
    }

    /** Taps the rate button, gives the stars in the rate dialog that the screen opened and sends them; returns the dialog. */
    private static DialogFragment rate(Activity a, int button, int stars) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rate dialog is a child fragment tagged rateDialog inside one of the activity's
        // fragments, so the child manager of every added fragment is searched.
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            DialogFragment d = f.isAdded() ? (DialogFragment) f.getChildFragmentManager().findFragmentByTag("rateDialog") : null;
            if (d != null) {
                // The stars go to the first RatingBar in the dialog's view tree, then the positive
                // button sends them. The looper is not idled here, so callers wait for the outcome
                // themselves.
                findRatingBar(d.getDialog().getWindow().getDecorView()).setRating(stars);
                ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return d;
            }
        }
        // Reached when no added fragment holds a rate dialog.
        throw new AssertionError("no rate dialog");
    }

    private static android.widget.RatingBar findRatingBar(View v) {
        // Depth-first search that returns the first RatingBar in child order, or null when the
        // tree has none.
        if (v instanceof android.widget.RatingBar) return (android.widget.RatingBar) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.RatingBar r = findRatingBar(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void addToCalendarQuestionRemembersTheAnswerThePlannerReads() throws Exception {
        // The question activity is started directly with the fields an event needs; the times use
        // the yyyy-MM-dd HH:mm:ss text form.
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), pl.bramevex.myconf.activities.AddToCalendarQuestionDialog.class)
                .putExtra("title", "Gene therapy").putExtra("description", "What works today.").putExtra("location", "Hall B")
                .putExtra("start_time", "2026-12-14 10:00:00").putExtra("end_time", "2026-12-14 11:00:00");
        Activity q = Screens.launch(ask);
        ((android.widget.CheckBox) q.findViewById(R.id.calendar_checkbox)).setChecked(true);
        q.findViewById(R.id.calendar_add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        Intent cal = calendarInsert();
        // The begin time must equal the start text parsed in the default time zone, the same way
        // it is parsed here.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-14 10:00:00").getTime(),
                cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // remembered "always add": planning a session now adds it to the calendar without asking
        Activity a = home();
        tapRow(a, "Genetics and Medicine");
        Screens.tap(a, "Add to My agenda");
        // No fragment under the "Dialog" tag means the question was skipped, yet the calendar
        // insert below still happens.
        assertNull(((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("Dialog"));
        assertEquals("Genetics and Medicine", calendarInsert().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void ratingThatTheServerDidNotTakeIsNotMarkedVoted() throws Exception {
        // no rating server answers: the vote is not stored, the rate button stays and the dialog stays open
        Activity a = home();
        Context ctx = RuntimeEnvironment.getApplication();
        tapRow(a, "Heart Failure Today");
        waitFor(a, "Drugs for heart failure");
        DialogFragment d = rate(a, R.id.session_info_rate_button, 5);
        // idleUntil here only keeps the looper running for about three seconds, giving the failed
        // send time to finish before the checks.
        long until = System.currentTimeMillis() + 3000;
        Screens.idleUntil(() -> System.currentTimeMillis() > until, 10_000);
        assertFalse(ratings.RatingStore.hasVoted(ctx, congressId(a), 2, ratings.RatingStore.SESSION_TYPE));
        assertTrue(d.getDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.session_info_rate_button).getVisibility());
    }

    @Test
    public void b2matchDontAskIsNotAskedAgainAndFetchesNothing() throws Exception {
        android.app.Application ctx = RuntimeEnvironment.getApplication();
        Intent homeIntent = Screens.downloadCongress("medsummit");
        // The home screen is started and closed at once, only to make it ask for the account.
        Screens.launch(homeIntent).finish();
        Activity dialog = Screens.launch(b2matchDialog(ctx));
        dialog.findViewById(R.id.b2match_dont_ask_button).performClick();
        // Choosing not to be asked cancels the dialog with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        Activity a = Screens.launch(homeIntent);
        waitFor(a, "Genetics and Medicine");
        assertNull(b2matchDialog(ctx));
        // Declining stops more than the question: no request went to the meetings path, and
        // nothing is stored for the congress.
        assertFalse(server.getRequests().toString().contains("/b2match/"));
        assertNull(app.alarm.B2MatchStorage.getInstance().read(ctx, "medsummit"));
    }
}
