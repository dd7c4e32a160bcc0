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
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import app.planner.PlannerActivityProvider;
import stub.StubServer;

/** Issue 6: sessions, events, My agenda, device calendar, ratings and B2Match meetings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Issue6Test {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The congress home (agenda) reached from the app's start. */
    private static Activity home() throws Exception {
        Activity a = Screens.launch(Screens.downloadCongress("medsummit"));
        Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), "Genetics and Medicine") != null, 20_000);
        return a;
    }

    private static List<String> texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    private static void waitFor(Activity a, String text) throws InterruptedException {
        try {
            Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), text) != null, 20_000);
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + texts(a));
        }
    }

    /** Taps the list row that shows text, as a finger on an AdapterView's row would. */
    private static void tapRow(Activity a, String text) throws InterruptedException {
        waitFor(a, text);
        View v = Screens.find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog fragment shown under tag. */
    private static void pressDialog(Activity a, String tag, int which) throws InterruptedException {
        Screens.idleUntil(() -> ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null, 5_000);
        DialogFragment d = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int congressId(Activity a) {
        return ((app.common.MainActivity) a).getCongressContext().getCongressId();
    }

    @Test
    public void sessionScreenShowsSessionAndEventsAndPlansIt() throws Exception {
        Activity a = home();
        tapRow(a, "Genetics and Medicine");
        waitFor(a, "Gene therapy");
        List<String> t = texts(a);
        System.out.println("SESSION " + t);
        assertTrue(t.contains("Genome sequencing in clinic"));
        assertTrue(t.contains("Eva Novak"));
        Context ctx = RuntimeEnvironment.getApplication();
        Screens.tap(a, "Add to My agenda");
        assertTrue(PlannerActivityProvider.isSessionPlanned(ctx, 4, congressId(a)));
        waitFor(a, "Remove from My agenda");
        Screens.idleUntil(() -> server.getStats().toString().contains("ses"), 10_000);
        // "ask every time": the notice dialog asks, Add hands the session to the device calendar
        pressDialog(a, "Dialog", AlertDialog.BUTTON_POSITIVE);
        Intent cal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (cal != null && !Intent.ACTION_INSERT.equals(cal.getAction())) cal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(cal);
        assertEquals("Genetics and Medicine", cal.getStringExtra(CalendarContract.Events.TITLE));
        Screens.tap(a, "Remove from My agenda");
        assertFalse(PlannerActivityProvider.isSessionPlanned(ctx, 4, congressId(a)));
    }

    @Test
    public void sessionStreamNotesPersonAndEventLinks() throws Exception {
        Activity a = home();
        tapRow(a, "Heart Failure Today");
        waitFor(a, "Drugs for heart failure");
        com.google.android.exoplayer2.ui.PlayerView player = a.findViewById(pl.bramevex.euromit2023.R.id.session_stream_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertNotNull(player.getPlayer());
        // the notes menu opens the note of this session
        Screens.tap(a, "Notes");
        Intent notes = Screens.nextStarted(a, 5_000);
        assertEquals("pl.bramevex.myconf.activities.NotesFragmentActivity", notes.getComponent().getClassName());
        assertEquals("session", notes.getStringExtra("type"));
        assertEquals(2, notes.getIntExtra("id", 0));
        // a chair's name opens the person screen
        TextView chairs = a.findViewById(pl.bramevex.euromit2023.R.id.session_info_chairs);
        ((Spanned) chairs.getText()).getSpans(0, chairs.length(), ClickableSpan.class)[0].onClick(chairs);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.idleUntil(() -> ((FragmentActivity) a).getSupportFragmentManager().getFragments().toString().contains("PersonDescriptionFragment"), 10_000);
        System.out.println("PERSON " + texts(a));
        back(a);
        tapRow(a, "Drugs for heart failure");
        waitFor(a, "TRIAL SUMMARY");
        System.out.println("EVENT " + texts(a));
    }

    @Test
    public void eventScreenShowsPresentationAndOpensDocument() throws Exception {
        Activity a = home();
        tapRow(a, "Heart Failure Today");
        tapRow(a, "Drugs for heart failure");
        waitFor(a, "TRIAL SUMMARY");
        List<String> t = texts(a);
        System.out.println("EVENT " + t);
        Screens.tap(a, "TRIAL SUMMARY");
        Intent doc = Screens.nextStarted(a, 5_000);
        System.out.println("DOC " + doc);
        Context ctx = RuntimeEnvironment.getApplication();
        Screens.tap(a, "Add to My agenda");
        assertTrue(PlannerActivityProvider.isEventPlanned(ctx, 3, congressId(a)));
    }

    @Test
    public void myAgendaShowsPlannedItemsPerDayAndRemovalUpdatesIt() throws Exception {
        Activity a = home();
        tapRow(a, "Genetics and Medicine");
        Screens.tap(a, "Add to My agenda");
        pressDialog(a, "Dialog", AlertDialog.BUTTON_NEGATIVE);
        back(a);
        tapRow(a, "Heart Failure Today");
        tapRow(a, "Drugs for heart failure");
        Screens.tap(a, "Add to My agenda");
        pressDialog(a, "Dialog", AlertDialog.BUTTON_NEGATIVE);
        Screens.tap(a, "My agenda");
        waitFor(a, "Genetics and Medicine");
        waitFor(a, "Drugs for heart failure");
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Sun 13 Dec", "Mon 14 Dec", "Heart Failure Today")));
        tapRow(a, "Genetics and Medicine");
        Screens.tap(a, "Remove from My agenda");
        back(a);
        waitFor(a, "Drugs for heart failure");
        assertFalse(texts(a).contains("Mon 14 Dec"));
        assertFalse(texts(a).contains("Genetics and Medicine"));
    }

    @Test
    public void conferenceInfoOpensFromTheDayList() throws Exception {
        Activity a = home();
        Screens.tap(a, "i");
        Intent info = Screens.nextStarted(a, 5_000);
        System.out.println("INFO " + info + " " + info.getExtras());
        Activity d = Screens.launch(info);
        waitFor(d, "Main Scientific Programme");
    }

    /** The device's calendar list as the calendar provider answers it: one calendar, id 3. */
    private static final class Calendars extends org.robolectric.fakes.BaseCursor {
        private final android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[] {"_id", "calendar_displayName"});

        Calendars() {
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
        shadowOf(ctx).grantPermissions(android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);
        shadowOf(ctx.getContentResolver()).setCursor(android.net.Uri.parse("content://com.android.calendar/calendars"), new Calendars());
        Intent homeIntent = Screens.downloadCongress("medsummit");
        Activity first = Screens.launch(homeIntent);
        Intent ask = shadowOf(ctx).getNextStartedActivity();
        while (!ask.getComponent().getClassName().endsWith("B2MatchAccountDialog")) ask = shadowOf(ctx).getNextStartedActivity();
        Activity dialog = Screens.launch(ask);
        ((TextView) dialog.findViewById(pl.bramevex.euromit2023.R.id.b2match_user_id)).setText("4711");
        ((android.widget.CheckBox) dialog.findViewById(pl.bramevex.euromit2023.R.id.b2match_sync)).setChecked(true);
        dialog.findViewById(pl.bramevex.euromit2023.R.id.b2match_save_button).performClick();
        assertTrue(dialog.isFinishing());
        android.content.SharedPreferences account = ctx.getSharedPreferences("b2match_congress_medsummit", Context.MODE_PRIVATE);
        assertEquals("4711", account.getString("user_id", null));
        assertEquals("3", account.getString("user_cal_id", null));
        // back in the congress, the meetings are fetched, kept, put into the calendar and into My agenda
        first.finish();
        Activity a = Screens.launch(homeIntent);
        Screens.idleUntil(() -> app.alarm.B2MatchStorage.getInstance().read(ctx, "medsummit") != null, 20_000);
        List<String> titles = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement i : shadowOf(ctx.getContentResolver()).getInsertStatements()) {
            if (i.getUri().equals(CalendarContract.Events.CONTENT_URI)) {
                assertEquals(3, (int) i.getContentValues().getAsInteger(CalendarContract.Events.CALENDAR_ID));
                titles.add(i.getContentValues().getAsString(CalendarContract.Events.TITLE));
            }
        }
        assertEquals(java.util.Arrays.asList("Meeting with Adam Sales", "Meeting with Beata Market", "Meeting with Carl Booth"), titles);
        Screens.tap(a, "My agenda");
        waitFor(a, "Meeting with Adam Sales");
        tapRow(a, "Meeting with Adam Sales");
        waitFor(a, "Meeting with Adam Sales\nMedTech Devices Ltd");
        System.out.println("MEETING " + texts(a));
    }

    @Test
    public void sessionRatingIsSentOnceAndStatsShown() throws Exception {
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
            Screens.idleUntil(() -> ratings.RatingStore.readSessionStats(ctx, cid, 2) != null, 20_000);
            tapRow(a, "Heart Failure Today");
            waitFor(a, "Drugs for heart failure");
            View rate = a.findViewById(pl.bramevex.euromit2023.R.id.session_info_rate_button);
            assertEquals(View.VISIBLE, rate.getVisibility());
            rate.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            androidx.fragment.app.Fragment session = null;
            for (androidx.fragment.app.Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f instanceof agenda.SessionEventsFragment) session = f;
            }
            DialogFragment d = (DialogFragment) session.getChildFragmentManager().findFragmentByTag("rateDialog");
            android.widget.RatingBar bar = findRatingBar(d.getDialog().getWindow().getDecorView());
            bar.setRating(4);
            ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(a, "4.20");
            assertTrue(texts(a).contains("5"));
            assertEquals(1, rating.getRatings().size());
            assertTrue(ratings.RatingStore.hasVoted(ctx, cid, 2, ratings.RatingStore.SESSION_TYPE));
            back(a);
            tapRow(a, "Heart Failure Today");
            waitFor(a, "4.20");
            assertEquals(View.GONE, a.findViewById(pl.bramevex.euromit2023.R.id.session_info_rate_button).getVisibility());
        } finally {
            rating.stop();
        }
    }

    private static android.widget.RatingBar findRatingBar(View v) {
        if (v instanceof android.widget.RatingBar) return (android.widget.RatingBar) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.RatingBar r = findRatingBar(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
