/*
 * Robolectric tests of the news feed, live streams, push messages and inbox, notes, business cards
 * and external surveys, each screen reached through the drawer of the downloaded medsummit home.
 * The tab helper finds a drawer entry by title in the left drawer's adapter, clicks it and
 * launches the Activity it starts. Tests that need the fixed HTTPS hosts call startHttps, which
 * runs a second TLS server in the https field; stopHttps stops it after each test. Some tests
 * change the congress's SQLite database directly or hold its LockRegistry write lock so that
 * background loads wait while the test acts. Push messages go straight into
 * C4MFirebaseMessagingService, and the camera feature is set on the shadow package manager.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.google.firebase.messaging.RemoteMessage;
import app.congress2.LockRegistry;
import navigation.NavigationDrawerEntry;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.firebase.service.C4MFirebaseMessagingService;
import stub.StubServer;

/**
 * News, streams, push and inbox, notes, business cards and external surveys, each reached from the app's
 * start (download of medsummit, its home, the drawer entry) against the server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsInboxNotesTest extends StubServerTest {
    /**
     * Null unless the test called startHttps.
     */
    private StubServer https;

    @After
    public void stopHttps() {
        // Stopped after each test so that the next one can bind the same port again.
        if (https != null) https.stop();
    }

    /** The stand-in of the fixed https hosts (news API, surveys) on port 443, with the certificate the test JVM trusts. */
    private void startHttps() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The keystore file is read from the build's target folder, so the build must have written
        // it first.
        try (FileInputStream in = new FileInputStream("target/stub-tls.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's certificate and key come from that keystore.
        kmf.init(ks, "changeit".toCharArray());
        // A TLS context from the Conscrypt provider; null trust managers leave the default ones.
        SSLContext ctx = SSLContext.getInstance("TLS", "Conscrypt");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 443 is used so the app's fixed https addresses reach this server; it is also given
        // the plain server's base URL.
        https = StubServer.startHttps(443, ctx, server.getBaseUrl());
    }

    /** Runs the surveys' notifier as the home screen does after a download of the list. */
    private static void announceSurveys(Activity home, NotificationManager nm) throws InterruptedException {
        // Reads the current congress id from the preferences the download wrote; -1 when none was
        // stored.
        int cid = home.getSharedPreferences("current_congress", 0).getInt("congressId", -1);
        app.survey.SurveyNotificationTask.create(cid, home.getApplicationContext(), nm).execute();
        // Sleeps for the task's background work, then idles so whatever it posted to the main
        // thread runs.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer entry of that title on a screen, as a tap on its row, and returns the screen it starts. */
    private static Activity tab(Activity from, String title) throws Exception {
        ListView drawer = from.findViewById(R.id.left_drawer);
        // Starts at position 1, so the adapter's first item is never matched.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NavigationDrawerEntry) drawer.getAdapter().getItem(i)).getTitle())) {
                // Clicked with a null view, as the listener takes only the position and id.
                drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
                // nextStarted waits up to 10 seconds for the Intent the entry starts.
                return Screens.launch(Screens.nextStarted(from, 10_000));
            }
        }
        // Fails the test when no entry has that title.
        throw new AssertionError("no drawer entry " + title);
    }

    private static boolean hasTab(Activity a, String title) {
        ListView drawer = a.findViewById(R.id.left_drawer);
        // Same scan as tab, without clicking.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NavigationDrawerEntry) drawer.getAdapter().getItem(i)).getTitle())) return true;
        }
        return false;
    }

    private static boolean shows(Activity a, String text) {
        // Searches the whole window, action bar included.
        return Screens.find(a.getWindow().getDecorView(), text) != null;
    }

    private static void waitFor(Activity a, String text) throws InterruptedException {
        Screens.idleUntil(() -> shows(a, text), 20_000);
    }

    private static Activity home() throws Exception {
        return Screens.launch(Screens.downloadCongress("medsummit"));
    }

    @Test
    public void newsLoadsRefreshesFiltersAndOpensPhoto() throws Exception {
        Activity news = tab(home(), "News");
        // Before the HTTPS server runs, the news request fails and the screen shows its empty
        // message.
        waitFor(news, news.getString(R.string.social_empty));
        startHttps();
        // With the server up, tapping the empty message loads the feed again.
        Screens.tap(news, news.getString(R.string.social_empty));
        waitFor(news, "Hall A is ready for the opening ceremony #medsummit");
        waitFor(news, "Great discussion on heart failure today #medsummit");
        // Requests counted so far, so the refresh below must add at least one.
        int calls = https.getRequests().size();
        SwipeRefreshLayout pull = news.findViewById(R.id.ptr_layout);
        // SwipeRefreshLayout's listener is held in its private field mListener; it is read by
        // reflection because setRefreshing(true) does not call the listener.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        // A new request shows the pull to refresh reached the server.
        Screens.idleUntil(() -> https.getRequests().size() > calls, 10_000);
        // a tweet's photo opens in a viewer
        View photo = news.findViewById(R.id.social_photo);
        ListView list = news.findViewById(R.id.newsexpandablelist);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is expected to have a social_photo view.
            View p = list.getChildAt(i).findViewById(R.id.social_photo);
            if (p.getVisibility() == View.VISIBLE) photo = p;
        }
        photo.performClick();
        Intent view = shadowOf(news).getNextStartedActivity();
        // The viewer Intent is typed as an image, and its address contains 800x400.
        assertEquals("image/*", view.getType());
        assertTrue(view.getDataString().contains("800x400"));
        // the filter drawer: the tag #medsummit off hides its tweets (from the cache) and stays off
        Screens.menu(news, R.id.social_menuitem_filter);
        ListView filters = news.findViewById(R.id.right_drawer);
        for (int i = 0; i < filters.getChildCount(); i++) {
            CheckBox box = filters.getChildAt(i).findViewById(R.id.social_filter_checkbox);
            // contentEquals compares the CharSequence's characters with the tag name.
            if ("#medsummit".contentEquals(box.getText())) box.performClick();
        }
        // Both conditions must hold in the same poll, so an empty or half-loaded list does not
        // pass.
        Screens.idleUntil(() -> !shows(news, "Great discussion on heart failure today #medsummit")
                && shows(news, "Hall A is ready for the opening ceremony #medsummit"), 10_000);
        // A new instance of the news screen must still hide those tweets, so the filter choice is
        // stored.
        Activity again = Screens.launch(new Intent(news, news.getClass()));
        waitFor(again, "Hall A is ready for the opening ceremony #medsummit");
        assertFalse(shows(again, "Great discussion on heart failure today #medsummit"));
    }

    @Test
    public void streamsListSearchAndOpen() throws Exception {
        Activity streams = tab(home(), "Live streams");
        // The presence-session label shows the stream groups have been built.
        waitFor(streams, streams.getString(R.string.livestreams_presence_session));
        waitFor(streams, "Keynote: Medicine in ten years");
        // search by a stream's name in the search dialog
        searchStreams(streams, "Heart");
        Screens.idleUntil(() -> !shows(streams, "Keynote: Medicine in ten years"), 10_000);
        // The found stream must reappear after the search.
        waitFor(streams, "Heart Failure Today");
        // Start and end times are in one text, on two lines.
        assertTrue(shows(streams, "10:30\n12:30"));
        // nothing found: the groups stay, empty
        searchStreams(streams, "zzz");
        // The group heading stays while its matching streams are gone.
        Screens.idleUntil(() -> !shows(streams, "Heart Failure Today") && shows(streams, "Streams of sessions"), 10_000);
        Screens.tap(streams, streams.getString(R.string.streams_show_all));
        waitFor(streams, "Keynote: Medicine in ten years");
        // a session's stream opens the session screen
        openStream(streams, "Heart Failure Today", agenda.SessionEventsFragment.class);
        // a presentation's stream opens the presentation screen
        Activity again = Screens.launch(new Intent(streams, streams.getClass()));
        waitFor(again, "Keynote: Medicine in ten years");
        openStream(again, "Keynote: Medicine in ten years", agenda.EventDescriptionFragment.class);
        // a stream without a start time shows no day; one without an end time still shows its start
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(again.getDatabasePath("medsummit").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Session 7 loses its start time and session 3 its end time; the rows checked below
            // are expected to be those sessions.
            db.execSQL("update tsession set start_time = null, start_time_utc = null where id = 7");
            db.execSQL("update tsession set end_time = null, end_time_utc = null where id = 3");
        }
        // Relaunched so the streams are read again from the changed rows.
        Activity timeless = Screens.launch(new Intent(streams, streams.getClass()));
        waitFor(timeless, "Imaging Workshop");
        // No start time leaves the day text empty.
        assertEquals("", rowOf(timeless, "Future of Digital Health").<TextView>findViewById(R.id.agendaitem_day).getText().toString());
        // The missing end time leaves only the start and the line break.
        assertTrue(rowOf(timeless, "Imaging Workshop").<TextView>findViewById(R.id.agendaitem_time).getText().toString().startsWith("14:00\n"));
        // with no stream linked at all, a search finds no group and the empty list comes back
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(again.getDatabasePath("medsummit").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Emptying both link tables leaves no stream for any session or presentation.
            db.execSQL("delete from session_videostream");
            db.execSQL("delete from event_videostream");
        }
        Activity none = Screens.launch(new Intent(streams, streams.getClass()));
        searchStreams(none, "Heart");
        // The list must end visible with the large progress view gone, so a search over no streams
        // does not keep the spinner.
        Screens.idleUntil(() -> none.findViewById(R.id.streamslist).getVisibility() == View.VISIBLE
                && none.findViewById(R.id.streams_progress_large).getVisibility() == View.GONE, 10_000);
    }

    /** Searches the streams by a stream's name in the search dialog. */
    private static void searchStreams(Activity streams, String name) throws Exception {
        Screens.tap(streams, streams.getString(R.string.streams_search));
        // The search dialog is the next Activity the streams screen started.
        Activity search = Screens.launch(shadowOf(streams).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.agendaitem_search_edit_cat_agendaitem_name)).setText(name);
        // Returns without waiting; callers poll for the filtered list.
        search.findViewById(R.id.agendaitem_search_cat_button).performClick();
    }

    /** The row of the streams list that shows that title. */
    private static View rowOf(Activity streams, String title) {
        // The search is limited to the streams list, and the walk stops at the row whose parent is
        // the ExpandableListView.
        View row = Screens.find(streams.findViewById(R.id.streamslist), title);
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        return row;
    }

    /** Taps the stream of that title and waits for the screen of its kind in the list's place. */
    private static void openStream(Activity streams, String title, Class<?> screen) throws InterruptedException {
        ExpandableListView list = streams.findViewById(R.id.streamslist);
        View row = Screens.find(list, title);
        // getPositionForView gives the flat list position, which performItemClick passes on to the
        // group and child handling.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        FragmentManager fm = ((FragmentActivity) streams).getSupportFragmentManager();
        // Waits until the fragment container that replaces the list holds a fragment of the wanted
        // class.
        Screens.idleUntil(() -> screen.isInstance(fm.findFragmentById(R.id.streams_simplelist_fragment)), 10_000);
    }

    @Test
    public void pushStoresAndInboxListsNewestFirst() throws Exception {
        Activity home = home();
        Context app = home.getApplicationContext();
        // The current congress id, used for the push data and topic.
        int cid = app.getSharedPreferences("current_congress", 0).getInt("congressId", -1);
        // Timestamps 100 seconds apart set the expected inbox order.
        push(cid, 1_700_000_000_000L, "First news", "c4me_open_inbox", "C4ME" + cid);
        push(cid, 1_700_000_100_000L, "Second news", "c4me_open_inbox", "C4ME" + cid);
        // The same message kind for the next congress id, which must not reach this inbox.
        push(cid + 1, 1_700_000_200_000L, "Elsewhere", "c4me_open_inbox", "C4ME" + (cid + 1));
        // A silent message of this congress.
        push(cid, 1_700_000_300_000L, "Quiet news", "c4me_silent", "C4ME" + cid);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // only the inbox messages of the current congress are announced (each replaces the last)
        Notification n = shadowOf(nm).getNotification(20);
        assertEquals("Second news", shadowOf(n).getContentText());
        // The notification's tap opens InboxSherlockFragmentActivity.
        assertEquals("pl.bramevex.myconf.activities.InboxSherlockFragmentActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Activity inbox = tab(home, "Inbox");
        waitFor(inbox, "Second news");
        List<String> t = Screens.texts(inbox.getWindow().getDecorView());
        // Newest first, and the silent message is listed though it was not announced.
        assertTrue(t.indexOf("Quiet news") < t.indexOf("Second news") && t.indexOf("Second news") < t.indexOf("First news"));
        assertFalse(t.contains("Elsewhere"));
        // The congress name is shown in the inbox.
        assertTrue(t.contains("European Medical Summit"));
        // The other congress's message is kept in its own preferences file under "messages".
        assertTrue(app.getSharedPreferences("MSGID" + (cid + 1), 0).getString("messages", "").contains("Elsewhere"));
    }

    private static void push(int congressId, long time, String body, String action, String topic) {
        // The data payload the messaging service reads, one key per field.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Title " + body);
        data.put("body", body);
        data.put("timestamp", String.valueOf(time));
        data.put("action", action);
        data.put("topic", topic);
        data.put("congressId", String.valueOf(congressId));
        // setupService creates a new service and runs its onCreate for every message.
        C4MFirebaseMessagingService service = Robolectric.setupService(C4MFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void notesEditSaveShareDelete() throws Exception {
        Activity home = home();
        // a session's notes menu opens the editor; Back keeps the text
        Intent edit = new Intent(home, NotesFragmentActivity.class).putExtra("type", "session").putExtra("id", 2)
                .putExtra("fromDrawer", false);
        Activity editor = Screens.launch(edit);
        // The text field appears only after the editor has loaded.
        Screens.idleUntil(() -> editor.findViewById(R.id.note_edittext) != null, 10_000);
        ((EditText) editor.findViewById(R.id.note_edittext)).setText("Ask about diuretics");
        // onKeyDown with Back saves the text and shows the saved toast.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(editor.getString(R.string.note_saved), ShadowToast.getTextOfLatestToast());
        // the list shows it under its session; it opens, is edited and saved from the menu
        Activity list = tab(home, "Notes");
        // The list heads the note with the session's title.
        waitFor(list, list.getString(R.string.notes_note_for) + " Heart Failure Today");
        // openNote returns its controller; get() gives the editor Activity.
        Activity second = openNote(list, "Ask about diuretics").get();
        ((EditText) second.findViewById(R.id.note_edittext)).setText("Ask about diuretics and dosing");
        // Reset so that only the save from the menu can give the toast.
        ShadowToast.reset();
        Screens.menu(second, R.id.note_menu_save);
        assertEquals(second.getString(R.string.note_saved), ShadowToast.getTextOfLatestToast());
        // ... or kept when the screen pauses
        ActivityController<NotesFragmentActivity> opened =
                openNote(list, "Ask about diuretics and dosing");
        // The controller is kept so that the test can pause and resume this editor.
        Activity open = opened.get();
        ((EditText) open.findViewById(R.id.note_edittext)).setText("Ask about dosing");
        ShadowToast.reset();
        // Pausing the editor saves the changed text.
        opened.pause();
        assertEquals(open.getString(R.string.note_saved), ShadowToast.getTextOfLatestToast());
        // Resumed so this editor is back in its running state.
        opened.resume();
        // ... and left as it is by a screen that pauses before the note has loaded (the load waits
        // for a database update, then posts its result)
        ReentrantReadWriteLock update = LockRegistry.getLock("medsummit");
        // With the write lock held, the new editor's setup runs but its note load must wait.
        update.writeLock().lock();
        ActivityController<NotesFragmentActivity> early;
        try {
            // setup runs create, start and resume while the load is blocked.
            early = Robolectric.buildActivity(NotesFragmentActivity.class, opened.getIntent()).setup();
        } finally {
            update.writeLock().unlock();
        }
        // Ten second limit on the wait below.
        long end = System.currentTimeMillis() + 10_000;
        // Loops until no thread waits on the lock, no read lock is held and the main looper has
        // work queued, that is, once the load has passed the lock and posted its result.
        while (update.hasQueuedThreads() || update.getReadLockCount() > 0 || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("note loading", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Paused before the posted result runs, so the editor pauses without the note; the reopen
        // below expects "Ask about dosing" unchanged.
        early.pause();
        // The list's first row reopens the note that was saved last.
        open = openNote(list, "Ask about dosing").get();
        // shared as text
        Screens.menu(open, R.id.note_menu_share);
        Intent share = shadowOf(open).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the session title, a blank line, then the note.
        assertEquals("Heart Failure Today\n\nAsk about dosing", share.getStringExtra(Intent.EXTRA_TEXT));
        // deleted after the question
        Screens.menu(open, R.id.note_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new home is launched so the notes list is read again.
        Activity after = tab(Screens.launch(new Intent(home, home.getClass())), "Notes");
        // With its only note deleted, the list shows its empty message.
        waitFor(after, after.getString(R.string.notes_empty));
    }

    /** Taps the first row of the notes list and opens the editor it starts, once it shows the text. */
    private static ActivityController<NotesFragmentActivity> openNote(Activity list, String text)
            throws InterruptedException {
        // Clicks the first row whatever its text; the text is only waited for in the editor.
        ListView rows = list.findViewById(R.id.note_list);
        rows.getChildAt(0).performClick();
        Intent next;
        do {
            // Skips started Intents without the "type" extra; the click must start one that has
            // it, or the loop fails on a null Intent.
            next = shadowOf(list).getNextStartedActivity();
        } while (!next.hasExtra("type"));
        ActivityController<NotesFragmentActivity> opened =
                Robolectric.buildActivity(NotesFragmentActivity.class, next).setup();
        Activity open = opened.get();
        // Waits until the editor shows exactly the expected text, so its load has finished.
        Screens.idleUntil(() -> open.findViewById(R.id.note_edittext) != null
                && text.contentEquals(((EditText) open.findViewById(R.id.note_edittext)).getText()), 10_000);
        return opened;
    }

    @Test
    public void businessCardsScanListCallMailShareDelete() throws Exception {
        // The camera is set before the home is built, so its drawer includes the cards entry.
        camera(true);
        Activity home = home();
        Activity cards = tab(home, "Business cards");
        waitFor(cards, cards.getString(R.string.bcards_empty));
        cards.findViewById(R.id.fabScanVcard).performClick();
        // The scan button starts the scanner for result.
        ShadowActivity.IntentForResult scan = shadowOf(cards).getNextStartedActivityForResult();
        assertNotNull(scan);
        // Text that is not a vCard gives the cannot-parse toast.
        shadowOf(cards).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no card"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cards.getString(R.string.bcard_cant_parse), ShadowToast.getTextOfLatestToast());
        cards.findViewById(R.id.fabScanVcard).performClick();
        scan = shadowOf(cards).getNextStartedActivityForResult();
        // A vCard with two TEL lines, one work and one mobile.
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Nowak;Ewa\r\nFN:Ewa Nowak\r\nORG:Clinic One\r\nTITLE:Cardiologist\r\n"
                + "TEL;TYPE=WORK:+48 22 111 22 33\r\nTEL;TYPE=CELL:+48 600 700 800\r\nEMAIL:ewa.nowak@example.org\r\nEND:VCARD\r\n";
        shadowOf(cards).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", vcard)
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitFor(cards, "Ewa Nowak");
        // a stored card keeps the entry on a device with no camera
        camera(false);
        // A relaunched home with no camera still offers the entry because a card is stored.
        assertTrue(hasTab(Screens.launch(new Intent(home, home.getClass())), "Business cards"));
        // call: two numbers give a picker
        cards.findViewById(R.id.bcard_call).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second number in the picker, the mobile one.
        pick.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial Intent carries the number as the tel URI's scheme-specific part.
        assertEquals("+48 600 700 800", dial.getData().getSchemeSpecificPart());
        cards.findViewById(R.id.bcard_email).performClick();
        Intent mail = shadowOf(cards).getNextStartedActivity();
        // Mail goes to the card's address as a mailto URI.
        assertEquals("mailto:ewa.nowak@example.org", mail.getDataString());
        cards.findViewById(R.id.bcard_share).performClick();
        Intent share = shadowOf(cards).getNextStartedActivity();
        assertEquals("text/x-vcard", share.getType());
        // Sharing writes generated.vcf in the app's external files folder, and that file holds the
        // card's full name.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(cards.getExternalFilesDir(null), "generated.vcf").toPath())).contains("FN:Ewa Nowak"));
        cards.findViewById(R.id.bcard_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete the card leaves the list.
        Screens.idleUntil(() -> !shows(cards, "Ewa Nowak"), 10_000);
    }

    @Test
    public void noBusinessCardsEntryWithNoCameraAndNoCard() throws Exception {
        camera(false);
        // With no camera and no stored card, the drawer has no cards entry.
        assertFalse(hasTab(home(), "Business cards"));
    }

    /** Gives the device a camera, or takes it away, as the phone's package manager reports it. */
    private static void camera(boolean has) {
        // Sets the camera feature on the shadow package manager the app reads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, has);
    }

    @Test
    public void surveysFetchedNotifiedListedAndOpened() throws Exception {
        // Started before the home so that the home's survey list request reaches it.
        startHttps();
        Activity home = home();
        // The home fetches the survey list on its own after the download.
        Screens.idleUntil(() -> https.getRequests().stream().anyMatch(r -> r.contains("/survey-list/")), 20_000);
        // The Surveys entry appears once the list has arrived.
        Screens.idleUntil(() -> hasTab(home, "Surveys"), 10_000);
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The survey notification is posted after the list arrives.
        Screens.idleUntil(() -> shadowOf(nm).getNotification(7879397) != null, 10_000);
        Notification n = shadowOf(nm).getNotification(7879397);
        // Cancelled so that the notifier run below must post it again.
        nm.cancel(7879397);
        announceSurveys(home, nm);
        // The notifier announces the due surveys again while the list has not been opened.
        assertNotNull(shadowOf(nm).getNotification(7879397));
        // the notification's tap opens the list of due surveys
        n.contentIntent.send();
        Intent alert = Screens.nextStarted(home, 10_000);
        assertEquals("pl.bramevex.myconf.activities.ExternalSurveysActivity", alert.getComponent().getClassName());
        Activity surveys = Screens.launch(alert);
        waitFor(surveys, "Congress satisfaction survey");
        assertTrue(shows(surveys, "Workshop feedback"));
        // Only due surveys are listed; the pre-congress one is left out.
        assertFalse(shows(surveys, "Pre-congress questionnaire"));
        // the list is fetched again only when due
        Screens.launch(new Intent(home, home.getClass()));
        assertEquals(1, https.getRequests().stream().filter(r -> r.contains("/survey-list/")).count());
        // Opening the list from the notification has removed that notification.
        assertNull(shadowOf(nm).getNotification(7879397));
        // opened from the notification, they are not announced again
        announceSurveys(home, nm);
        // After the list was opened, the notifier posts nothing.
        assertNull(shadowOf(nm).getNotification(7879397));
        surveys.findViewById(R.id.extsurvey_button_go).performClick();
        // The go button opens the survey's web address.
        assertEquals("https://surveys.example/s/medsummit-satisfaction", shadowOf(surveys).getNextStartedActivity().getDataString());
        // offline: a message instead
        shadowOf((ConnectivityManager) surveys.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        surveys.findViewById(R.id.extsurvey_button_go).performClick();
        // Offline, the go button shows the connection toast instead of opening the survey.
        assertEquals(surveys.getString(R.string.news_check_internet_conn), ShadowToast.getTextOfLatestToast());
    }
}
