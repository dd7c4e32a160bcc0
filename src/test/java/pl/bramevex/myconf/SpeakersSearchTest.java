/*
 * Robolectric UI tests that start from a downloaded congress and drive the speakers tab, person
 * details, search, chat and the stats dialogs, checking visible texts, started Intents and which
 * fragment fills a container. Most tests first launch the home screen through
 * Screens.downloadCongress and Screens.launch, then open a tab with an Intent carrying
 * "listElemId" 0. Helpers find views by walking the view tree, climb from a matched text view up
 * to its row and tap rows through the list's own item click. Asynchronous work is awaited with
 * Screens.idleUntil, which polls a condition up to a timeout, or by idling the main Looper after a
 * click so posted work and fragment transactions finish before assertions. Uploads are read from
 * the `server` field inherited from StubServerTest.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agenda.ChatFragment;
import agenda.DefaultDetailsFragment;
import agenda.EventDescriptionFragment;
import agenda.PersonDescriptionFragment;
import agenda.SessionEventsFragment;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.congress2.LockRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.ChatAccountDialog;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stats.StatsUploadTask;
import stub.StubServer;

/** Speakers, person details, search, chat and the stats dialogs, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpeakersSearchTest extends StubServerTest {
    /**
     * Runs before every test, so each one starts with an empty Crouton queue even when the
     * previous test failed partway.
     */
    @Before
    public void clearCroutons() {
        // pop-ups left queued by an earlier test in this JVM would hold back this test's legends
        Crouton.cancelAllCroutons();
    }

    /** Start → download medsummit → home, then the Intent the home's drawer sends for the tab. */
    private static Activity openTab(Class<? extends Activity> tab) throws Exception {
        // The home activity is used only for its application context; launching it after the
        // download puts the congress data in place before the tab starts.
        Activity home = Screens.launch(Screens.downloadCongress("medsummit"));
        // The tab is started as its own activity and returned, so callers can cast it to
        // FragmentActivity when they need its fragment manager.
        Intent drawer = new Intent(home.getApplicationContext(), tab).putExtra("listElemId", 0)
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return Screens.launch(drawer);
    }

    /**
     * The decor view is the root of the whole window, so searches from it also reach the toolbar
     * and its action views, which firstOf needs to find the SearchView and the Toolbar.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Depth-first search in layout order: v itself if it has the wanted type, otherwise each child
     * in turn, and the first hit wins. Returns null when nothing matches, including when v is a
     * leaf of another type.
     */
    private static <T extends View> T firstOf(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = firstOf(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The role tiles shown in a person's row, as text. */
    private static List<String> tiles(ListView list, String name) {
        // Precondition: the name is shown inside a row of the list. The matched view may sit deep
        // inside the row, so parents are climbed until the direct child of the list, which is the
        // row.
        View row = Screens.find(list, name);
        while (row.getParent() != list) row = (View) row.getParent();
        // Tiles are read only from this row's grid, so other rows' tiles never mix in; an empty
        // result means the person has no role tile.
        return Screens.texts(row.findViewById(R.id.speaker_list_icon_gridview));
    }

    @Test
    public void speakersListRolesFilterLegendAndOpen() throws Exception {
        // The cast is needed only for the fragment manager check at the end of the test.
        FragmentActivity a = (FragmentActivity) openTab(SpeakersSherlockFragmentActivity.class);
        ListView list = a.findViewById(R.id.speakerslist);
        Screens.idleUntil(() -> Screens.find(list, "Laura Rossi") != null, 20_000);
        // people of the programme and attendees, by last name, with a tile per role
        List<String> shown = Screens.texts(list);
        // Rows are sorted by surname, so a surname starting with B sits above one starting with K,
        // and "Nov" sits above "Now" because 'v' comes before 'w'.
        assertTrue(shown.indexOf("Peter Brown") < shown.indexOf("Anna Kowalska"));
        assertTrue(shown.indexOf("Eva Novak") < shown.indexOf("Jan Nowak"));
        // Compared as sets, so neither tile order nor repeated letters affect the check; exactly
        // these four letters must appear.
        assertEquals(new HashSet<>(Arrays.asList("M", "C", "A", "S")), new HashSet<>(tiles(list, "Eva Novak")));
        // A person without any programme role gets no tiles at all.
        assertTrue(tiles(list, "Olga Mazur").isEmpty());
        // the legend of a person's roles
        View eva = Screens.find(list, "Eva Novak");
        while (eva.getParent() != list) eva = (View) eva.getParent();
        // The click goes to the icon container rather than the row, which opens the role legend
        // instead of the person screen.
        eva.findViewById(R.id.speaker_list_icon_container).performClick();
        // Each legend entry is looked up by a word without its first letter, so the match holds
        // whichever case that letter has.
        Screens.idleUntil(() -> Screens.find(root(a), "oderator") != null, 15_000);
        assertNotNull(Screens.find(root(a), "hair"));
        // The legend is closed, and the test waits for it to disappear, so it cannot cover the
        // filter steps that follow.
        root(a).findViewById(R.id.close_iv).performClick();
        Screens.idleUntil(() -> Screens.find(root(a), "oderator") == null, 15_000);
        // filter as you type, from 3 characters
        a.findViewById(R.id.menu_filter_people).performClick();
        // Idling lets the expanded action view be laid out before firstOf looks for the SearchView
        // inside it.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView filter = firstOf(root(a), SearchView.class);
        // Passing false changes the text without submitting, so this checks filtering as you type.
        // "nowa" has 4 characters, at least 3, and only one surname contains it, so the adapter
        // ends with exactly 1 row.
        filter.setQuery("nowa", false);
        Screens.idleUntil(() -> Screens.find(list, "Eva Novak") == null, 10_000);
        assertNotNull(Screens.find(list, "Jan Nowak"));
        assertEquals(1, list.getAdapter().getCount());
        // "no" has only 2 characters, so the filter answers with a toast instead of filtering.
        filter.setQuery("no", false);
        assertEquals("Type at least 3 characters", ShadowToast.getTextOfLatestToast());
        // closing the filter shows everyone again
        firstOf(root(a), Toolbar.class).collapseActionView();
        Screens.idleUntil(() -> Screens.find(list, "Eva Novak") != null, 10_000);
        // a tap opens the person
        tapRow(a, list, "Jan Nowak");
        Screens.idleUntil(() -> Screens.find(root(a), "A rare rash") != null, 20_000);
        // On this narrow layout the person screen replaces the list inside the same container id.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment) instanceof PersonDescriptionFragment);
    }

    /**
     * Waits for the text, climbs to its row and passes the row's position and item id to
     * performItemClick, so the list's click listener gets the same arguments as a real tap. The
     * final idle commits the fragment transaction the tap starts, so callers can assert on it at
     * once.
     */
    private static void tapRow(Activity a, ListView list, String text) throws InterruptedException {
        Screens.idleUntil(() -> Screens.find(list, text) != null, 20_000);
        View row = Screens.find(list, text);
        while (row.getParent() != list) row = (View) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void personDetailsMailLinkSocialEventsAndSessions() throws Exception {
        FragmentActivity a = (FragmentActivity) openTab(SpeakersSherlockFragmentActivity.class);
        // a person screen left before it has loaded (the load waits for a database update) drops the late result
        Screens.idleUntil(() -> Screens.find(a.findViewById(R.id.speakerslist), "Olga Mazur") != null, 20_000);
        // LockRegistry hands out a lock per congress key. Holding its write lock keeps the person
        // screen's load waiting, so the screen can be left before the result arrives.
        ReentrantReadWriteLock update = LockRegistry.getLock("medsummit");
        update.writeLock().lock();
        try {
            tapRow(a, a.findViewById(R.id.speakerslist), "Olga Mazur");
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            update.writeLock().unlock();
        }
        // After the lock is released the same person opens again, and the delayed first load must
        // not spoil this second screen.
        tapRow(a, a.findViewById(R.id.speakerslist), "Olga Mazur");
        Screens.idleUntil(() -> Screens.find(root(a), "E-mail") != null, 20_000);
        // the social markers of the text show as icons
        Spanned aff = (Spanned) ((TextView) a.findViewById(R.id.presenter_description_aff)).getText();
        // Exactly two social markers in the affiliation text are shown as ImageSpans.
        assertEquals(2, aff.getSpans(0, aff.length(), ImageSpan.class).length);
        Screens.tap(a, "E-mail");
        // The E-mail tap starts a chooser, and the real send Intent travels inside it as
        // EXTRA_INTENT. getNextStartedActivity takes Intents off the queue one at a time, so the
        // next call returns the web page Intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("olga.mazur@uni.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Screens.tap(a, "Web page");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the end of the link is checked.
        assertTrue(web.getDataString().endsWith("D81B60.png?t=OM"));
        // back to the list; a chair's person screen lists her presentations and sessions
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(a, a.findViewById(R.id.speakerslist), "Maria Lewandowska");
        Screens.idleUntil(() -> Screens.find(root(a), "Welcome address") != null, 20_000);
        List<String> shown = Screens.texts(root(a));
        // containsAll ignores order and any other text, so the person's presentations and sessions
        // only have to appear somewhere on the screen.
        assertTrue(shown.containsAll(Arrays.asList("Awards", "Opening Ceremony", "Heart Failure Today", "Closing Ceremony")));
        Screens.tap(a, "Welcome address");
        // A tapped presentation opens in the same container as the list.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment) instanceof EventDescriptionFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(a, "Heart Failure Today");
        Fragment session = a.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment);
        assertTrue(session instanceof SessionEventsFragment);
        // The session screen gets the tapped session's id through its arguments.
        assertEquals(2, session.getArguments().getInt("session_id"));
    }

    /** Start → download medsummit → home, then the search tab as the drawer's Intent opens it; its controller. */
    private static ActivityController<SearchSherlockFragmentActivity> openSearch() throws Exception {
        // Same start as openTab, but the search activity is built with Robolectric.buildActivity
        // so the test keeps a controller and can drive pause, stop, restart and resume itself.
        Activity home = Screens.launch(Screens.downloadCongress("medsummit"));
        Intent drawer = new Intent(home.getApplicationContext(), SearchSherlockFragmentActivity.class).putExtra("listElemId", 0)
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() runs the activity's whole start-up, through create, start and resume, before it
        // is returned.
        ActivityController<SearchSherlockFragmentActivity> c =
                Robolectric.buildActivity(SearchSherlockFragmentActivity.class, drawer).setup();
        // The idle runs work posted during start-up before the test types a query.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Types the query and taps the search button. */
    private static StickyListHeadersListView search(Activity a, String query) {
        ((EditText) a.findViewById(R.id.searchet)).setText(query);
        // The returned list may still be empty; callers wait on it with idleUntilFound.
        a.findViewById(R.id.searchbt).performClick();
        return a.findViewById(R.id.speakerslist);
    }

    /**
     * Results count as loaded only when the adapter has rows and the progress indicator is hidden,
     * so assertions never run while rows may still be coming in.
     */
    private static void idleUntilFound(Activity a, StickyListHeadersListView results) throws InterruptedException {
        Screens.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0
                && a.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE, 20_000);
    }

    @Test
    public void searchFindsSessionsEventsPeopleOpensThemAndKeepsTheQuery() throws Exception {
        ActivityController<SearchSherlockFragmentActivity> c = openSearch();
        SearchSherlockFragmentActivity a = c.get();
        StickyListHeadersListView results = search(a, "medic");
        // paused while the search runs, then resumed: the search goes on
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        c.resume();
        idleUntilFound(a, results);
        List<String> shown = Screens.texts(root(a));
        assertTrue(shown.containsAll(Arrays.asList("Sessions", "Presentations", "People",
                "Opening Ceremony", "Genetics and Medicine", "Keynote: Medicine in ten years", "Olga Mazur")));
        // The row count is kept to show that the same results are still there after stop and
        // restart.
        int found = results.getAdapter().getCount();
        // away and back: the query and its results stay
        c.pause().stop();
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("medic", ((EditText) a.findViewById(R.id.searchet)).getText().toString());
        assertEquals(found, results.getAdapter().getCount());
        // each kind of result opens its screen; a person's icon shows the legend of the roles
        ListView rows = results.getWrappedList();
        View anna = Screens.find(rows, "Anna Kowalska");
        while (anna.getParent() != rows) anna = (View) anna.getParent();
        anna.findViewById(R.id.speaker_list_icon_container).performClick();
        Screens.idleUntil(() -> Screens.find(root(a), "uthor") != null, 15_000);
        root(a).findViewById(R.id.close_iv).performClick();
        tapRow(a, rows, "Olga Mazur");
        // The search activity places detail screens in its own container, search_list_fragment.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment) instanceof PersonDescriptionFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The wrapped list is fetched again after each back press, and tapRow waits for the row
        // before clicking it.
        tapRow(a, results.getWrappedList(), "Keynote: Medicine in ten years");
        Fragment event = a.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment);
        assertTrue(event instanceof EventDescriptionFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(a, results.getWrappedList(), "Genetics and Medicine");
        Fragment session = a.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment);
        assertTrue(session instanceof SessionEventsFragment);
        // The tapped session's id reaches the session screen as its "session_id" argument.
        assertEquals(4, session.getArguments().getInt("session_id"));
    }

    /**
     * Search pages 50 results at a time until a page comes back short, and marks what runs now: 61 presentations
     * added to the downloaded programme (one of them from half an hour ago to half an hour ahead) are found with
     * the programme's own one.
     */
    @Test
    public void searchPagesFiftyAtATimeAndMarksWhatRunsNow() throws Exception {
        Activity home = Screens.launch(Screens.downloadCongress("medsummit"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
        // the venue's programme is one hour ahead of UTC (as the stand-in's sessions are)
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                home.getDatabasePath("medsummit").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // n runs from 0 to 60, so 61 rows are inserted, with ids 100 to 160, all in session 2.
            // Row 0 starts 30 minutes before now in UTC and ends 30 minutes after, so it is
            // running now. The others start 3 days ago plus n minutes, last an hour and have
            // ended. The local times are the UTC times plus one hour.
            for (int n = 0; n <= 60; n++) {
                LocalDateTime start = n == 0 ? utc.minusMinutes(30) : utc.minusDays(3).plusMinutes(n);
                db.execSQL("insert into event (id, session_id, title, abstract, sort_index, start_time, end_time, start_time_utc, end_time_utc)"
                        + " values (?, 2, ?, 'Poster', ?, ?, ?, ?, ?)", new Object[] {100 + n, "Poster " + n, n,
                        f.format(start.plusHours(1)), f.format(start.plusHours(2)), f.format(start), f.format(start.plusHours(1))});
            }
        }
        Intent drawer = new Intent(home.getApplicationContext(), SearchSherlockFragmentActivity.class).putExtra("listElemId", 0);
        Activity a = Screens.launch(drawer);
        StickyListHeadersListView results = search(a, "poster");
        // "poster" matches the 61 new rows plus the programme's own one, 62 in all. At 50 per page
        // that is a full page of 50, then a short page of 12 that ends the paging, so the wait
        // allows up to a minute.
        Screens.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 62
                && a.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE, 60_000);
        ListView rows = results.getWrappedList();
        Screens.idleUntil(() -> Screens.find(rows, "Poster 1") != null, 5_000);
        View before = Screens.find(rows, "Poster 1");
        while (before.getParent() != rows) before = (View) before.getParent();
        // Poster 1 ended about three days ago, so its ongoing icon is gone.
        assertEquals(View.GONE, before.findViewById(R.id.my_agenda_event_elem_ongoing_icon).getVisibility());
        // Poster 0 starts latest of the inserted rows and is not laid out at first, so the list is
        // scrolled far down until its row exists.
        results.setSelection(58);
        Screens.idleUntil(() -> Screens.find(rows, "Poster 0") != null, 5_000);
        View now = Screens.find(rows, "Poster 0");
        while (now.getParent() != rows) now = (View) now.getParent();
        // The running poster shows the ongoing icon.
        assertEquals(View.VISIBLE, now.findViewById(R.id.my_agenda_event_elem_ongoing_icon).getVisibility());
    }

    @Test
    public void chatOpensTheRoomWithTheNicknameSetInTheSettings() throws Exception {
        Activity home = Screens.launch(Screens.downloadCongress("medsummit"));
        // the nickname dialog of the settings: OK only for a valid nickname
        Activity account = Screens.launch(new Intent(home.getApplicationContext(), ChatAccountDialog.class));
        EditText nick = account.findViewById(R.id.chat_user_login);
        View ok = account.findViewById(R.id.chat_ok_button);
        // OK starts disabled: an empty nickname is not accepted, and neither is the two-letter
        // "ab", while "Dr Who" is.
        assertTrue(!ok.isEnabled());
        nick.setText("ab");
        assertTrue(!ok.isEnabled());
        nick.setText("Dr Who");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Pressing OK with a valid nickname closes the dialog.
        assertTrue(account.isFinishing());
        // a presentation's chat entry, from the person screen
        FragmentActivity a = (FragmentActivity) Screens.launch(
                new Intent(home.getApplicationContext(), SpeakersSherlockFragmentActivity.class).putExtra("listElemId", 0));
        tapRow(a, a.findViewById(R.id.speakerslist), "Maria Lewandowska");
        Screens.tap(a, "Welcome address");
        Screens.tap(a, "Chat");
        // the stored nickname (and the user's id) go to the room of that presentation
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_chat_nickname"));
        Fragment chat = a.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment);
        assertTrue(chat instanceof ChatFragment);
        WebView web = chat.getView().findViewById(R.id.chat_webview);
        // The URL is also the failure message, so a wrong address shows in the test report. Only
        // the start is compared, because the autoscroll value after it can vary.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .startsWith("https://chat.meetings.example/chat/openchat/101/presentation/1?autoscroll="));
        // The shadow WebView does not load pages, so the client's onPageFinished is called by
        // hand. The client then loads a javascript: URL that starts the room with the stored
        // nickname as its first argument.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:initChatroom('Dr Who','"));
    }

    /**
     * The stub server records every stats request in arrival order, and only those whose path ends
     * in "/usage" are kept.
     */
    private List<StubServer.Received> usageSent() {
        List<StubServer.Received> out = new ArrayList<>();
        for (StubServer.Received r : server.getStats()) if (r.path.endsWith("/usage")) out.add(r);
        return out;
    }

    @Test
    public void statsDialogsAndTheOptOutTheUploadReads() throws Exception {
        // The splash screen starts the congress manager, picked up as the next started activity
        // within 20 seconds.
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Activity manager = Screens.launch(Screens.nextStarted(splash, 20_000));
        Screens.tap(manager, "Now");
        Screens.tap(manager, "medsummit");
        // the download of a congress with stats "on" shows the information, which closes with OK
        Intent shown = Screens.nextStarted(manager, 60_000);
        assertEquals(StatsInfoDialog.class.getName(), shown.getComponent().getClassName());
        Activity info = Screens.launch(shown);
        Screens.tap(info, "OK");
        assertTrue(info.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // the settings' question, with the congress's name as Preferences passes it: no, then yes
        Intent ask = new Intent(app, StatsQuestionDialog.class).putExtra("cName", "medsummit");
        Activity q = Screens.launch(ask);
        Screens.tap(q, "Disable");
        assertTrue(q.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Uploads are counted before the task runs, so only requests made by this run are
        // compared.
        int before = usageSent().size();
        AsyncTask<String, Void, Void> upload = new StatsUploadTask(app).execute("medsummit");
        Screens.idleUntil(() -> upload.getStatus() == AsyncTask.Status.FINISHED, 10_000);
        // With stats disabled the finished upload task sent nothing.
        assertEquals(before, usageSent().size());
        q = Screens.launch(ask);
        Screens.tap(q, "Enable");
        new StatsUploadTask(app).execute("medsummit");
        // After enabling, exactly one more usage request arrives, and its JSON body names the
        // congress.
        Screens.idleUntil(() -> usageSent().size() == before + 1, 10_000);
        assertTrue(usageSent().get(before).body.contains("\"congress\":\"medsummit\""));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void wideLayoutsShowThePlaceholderThenTheDetailsBesideTheList() throws Exception {
        FragmentActivity a = (FragmentActivity) openTab(SpeakersSherlockFragmentActivity.class);
        // Before any tap, the detail pane holds the placeholder fragment with its text and image.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.speakers_detail_fragment) instanceof DefaultDetailsFragment);
        View pane = a.findViewById(R.id.speakers_detail_fragment);
        assertNotNull(Screens.find(pane, "Tap a person to see the details"));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.empty_fragment_image).getVisibility());
        tapRow(a, a.findViewById(R.id.speakerslist), "Jan Nowak");
        Screens.idleUntil(() -> Screens.find(pane, "A rare rash") != null, 20_000);
        // The list stays visible beside the opened details.
        assertNotNull(Screens.find(a.findViewById(R.id.speakers_list_fragment), "Eva Novak"));
        // With native graphics mode the screenshot is drawn by real rendering.
        Screens.snap(a, "speakers-wide");
        // the search tab has its own placeholder
        Activity s = Screens.launch(new Intent(a.getApplicationContext(), SearchSherlockFragmentActivity.class).putExtra("listElemId", 0));
        // The search tab opens with a placeholder of its own in search_detail_fragment.
        assertNotNull(Screens.find(s.findViewById(R.id.search_detail_fragment), "Tap a result to see the details"));
    }
}
