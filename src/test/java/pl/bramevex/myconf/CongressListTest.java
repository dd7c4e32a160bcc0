/*
 * Drives the app from its splash activity under Robolectric against the stub server held in the
 * inherited server field, checking where a start leads, the notice it posts, the upload of queued
 * stats, the keyword gate of a private congress and the congress list. Most tests begin with
 * startToList or download, which build a fresh splash, take the Intent it starts and launch that
 * screen; download also taps a filter and a congress so it gets stored and selected. Loading runs
 * off the main thread, so checks poll with Screens.idleUntil instead of asserting at once. Tests
 * that stop the server start a new one on the default port and reassign the field, so later reads
 * see the new instance's records.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import app.common.MainActivity;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;
import com.google.gson.Gson;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.CongressesSeeAll;
import pl.bramevex.myconf.activities.GetKeywordActivity;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import stats.StatsSendTask;
import stub.StubServer;

/**
 * The start's routing, the new-version notice and the stats upload; the keyword gate of a private congress;
 * the congress list (filters, signed pages, rows, paging, the downloaded list, the "more" menu, "See all").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CongressListTest extends StubServerTest {
    // ---- start and routing

    @Test
    public void startOpensSelectedRecentCongress() throws Exception {
        // Downloading neurodays under "Now" stores it and makes it the selected congress, so the
        // next start has a recent selection to route to.
        download("Now", "neurodays");
        // Waits until the stub has recorded the download's stats entry, so the download flow has
        // finished reporting before a second start is built.
        Screens.idleUntil(() -> server.getStats().toString().contains("\"action\":\"download\""), 10_000);
        // A second, freshly built splash acts as a new app start; nextStarted waits up to 20
        // seconds for the activity it launches.
        Intent next = Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The same congress id appears in the "/ids/102" request when neurodays is downloaded in
        // the list test; -1 would mean the extra is missing.
        assertEquals(102, next.getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, -1));
    }

    @Test
    public void startGoesToListWhenSelectedCongressEndedOverAWeekAgo() throws Exception {
        // pharmacon sits under "Past"; the list test shows it began 30 days ago and lasted two
        // days, so as the selection it has long ended.
        download("Past", "pharmacon");
        Intent next = Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000);
        // With an ended selection the start falls back to the congress list screen instead of the
        // agenda.
        assertEquals(CongressManager.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startPostsNewVersionNotification() throws Exception {
        // The splash is only run until it starts its next activity; by then the notice is expected
        // to be posted.
        Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the shadow manager holds under id 2; null here would mean nothing
        // was posted under that id.
        Notification n = shadowOf(nm).getNotification(2);
        assertNotNull(n);
        assertEquals(app().getString(R.string.new_app_notify_title), n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startUploadsPendingDownloadStats() throws Exception {
        // With the server down the direct send below must fail, which is the only way the entry
        // ends up queued.
        server.stop();
        CongressSelection selection = new CongressSelection(102, null);
        // Builds the same JSON the app would send for a download of congress 102, so the later
        // upload can be compared by exact string.
        String json = new Gson().toJson(new DownloadStatsEntry.StatsBuilder(app(), selection).action("download").server("unknown").build());
        // get() blocks until the task ends; false is its result for a send that failed.
        assertFalse(new StatsSendTask(app(), 102).execute(json).get());
        // The failed entry is kept in the pending map under the congress id as a string key.
        assertEquals(json, PreferencesStore.getPendingDownloads(app()).get("102"));
        // A new server on the default port is reachable again by the app; reassigning the field
        // makes the check below read this instance's records.
        server = StubServer.start(StubServer.DEFAULT_PORT);

        Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000);
        // The entry leaves the pending map only once the start has uploaded it.
        Screens.idleUntil(() -> PreferencesStore.getPendingDownloads(app()).isEmpty(), 10_000);
        // The first stats body the new server saw is the queued JSON unchanged.
        assertEquals(json, server.getStats().get(0).body);
    }

    // ---- keyword gate

    @Test
    public void keywordGateLetsTheRightKeywordThrough() throws Exception {
        // Selecting a private congress makes the next start ask for its keyword before opening it.
        download("Upcoming", "boardclosed");
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Intent ask = Screens.nextStarted(splash, 20_000);
        assertEquals(GetKeywordActivity.class.getName(), ask.getComponent().getClassName());
        Activity gate = Screens.launch(ask);

        // An empty keyword shows no toast at all, and Robolectric clears toasts between tests, so
        // the latest toast is still null.
        submit(gate, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Three characters are turned down locally with the too-short message, without asking the
        // server.
        submit(gate, "abc");
        assertEquals(app().getString(R.string.keyword_too_short), ShadowToast.getTextOfLatestToast());
        // A long enough but wrong keyword is checked by the server off the main thread, so the
        // invalid-keyword toast has to be polled for.
        submit(gate, "Wrong2026");
        Screens.idleUntil(() -> app().getString(R.string.invalid_keyword).equals(ShadowToast.getTextOfLatestToast()), 10_000);
        // The stub's own keyword for boardclosed is accepted, and the gate finishes itself with
        // RESULT_OK.
        submit(gate, server.getKeyword("boardclosed"));
        Screens.idleUntil(gate::isFinishing, 10_000);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());

        // Robolectric does not pass results between activities, so the gate's answer is handed to
        // the splash by hand.
        shadowOf(splash).receiveResult(ask, Activity.RESULT_OK, null);
        Intent next = Screens.nextStarted(splash, 20_000);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        // A later start skips the gate: the accepted keyword is remembered for that congress.
        assertEquals(AgendaSherlockFragmentActivity.class.getName(),
                Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000).getComponent().getClassName());
    }

    @Test
    public void keywordGateOfflineAndCancelKeepTheCheck() throws Exception {
        download("Upcoming", "boardclosed");
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Intent ask = Screens.nextStarted(splash, 20_000);
        Activity gate = Screens.launch(ask);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the gate answer with the no-connection toast instead of checking
        // the keyword.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(gate, server.getKeyword("boardclosed"));
        Screens.idleUntil(() -> app().getString(R.string.download_no_internet_conn).equals(ShadowToast.getTextOfLatestToast()), 10_000);

        // Back cancels the gate, and the splash, receiving the cancel, finishes without starting
        // anything.
        gate.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        shadowOf(splash).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A new start asks again, so neither the offline attempt nor the cancel recorded the
        // keyword.
        assertEquals(GetKeywordActivity.class.getName(),
                Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000).getComponent().getClassName());
    }

    // ---- congress list

    @Test
    public void congressListPagesOnScrollAndFilterShowsRows() throws Exception {
        Activity manager = startToList();
        RecyclerView list = manager.findViewById(R.id.all_congresses_container).findViewById(R.id.congresses_recyclerview);
        // The first page loads asynchronously; 11 items are expected once it shows.
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 11, 20_000);
        // The list scrolls sideways, so a large horizontal scroll reaches its end and triggers the
        // next page.
        list.scrollBy(100_000, 0);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 13, 20_000);
        // The stub's request log shows the second page fetched as page 1 with size 10.
        assertTrue(server.getRequests().toString().contains("/coming/1/10 -> 200"));

        Screens.tap(manager, "Past");
        Screens.idleUntil(() -> Screens.find(manager.getWindow().getDecorView(), "pharmacon") != null, 20_000);
        View row = card(manager, "pharmacon");
        // Start is 30 days before today in the Warsaw zone, end two days later; e.g. start Mar 3
        // gives "Mar 3 - 5", and start Mar 30 gives "Mar 30 - Apr 1" because the end shows its
        // month only when it differs. The year is added only when the start's year differs from
        // the current one.
        LocalDate s = LocalDate.now(ZoneId.of("Europe/Warsaw")).minusDays(30);
        LocalDate e = s.plusDays(2);
        String date = DateTimeFormatter.ofPattern(s.getYear() == LocalDate.now().getYear() ? "MMM d" : "yyyy MMM d").format(s)
                + " - " + DateTimeFormatter.ofPattern(s.getMonth() == e.getMonth() ? "d" : "MMM d").format(e);
        assertEquals(date, ((TextView) row.findViewById(R.id.congress_date_label)).getText().toString());
        assertEquals("Bialystok, University Aula", ((TextView) row.findViewById(R.id.congress_place_label)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.congress_logo_image)).getDrawable());
        // pharmacon is not downloaded in this test, so its row shows no download status.
        assertEquals(View.GONE, row.findViewById(R.id.congress_status_switcher).getVisibility());
        assertTrue(server.getRequests().toString().contains("/past/0/10 -> 200"));
    }

    @Test
    public void congressListHintsForBadSignatureAndEmptyPage() throws Exception {
        // With a tampered catalog the signed page is rejected and the hint shows the problem text
        // instead of rows.
        server.setCatalogAnswer("tampered");
        Activity manager = startToList();
        TextView hint = manager.findViewById(R.id.all_congresses_container).findViewById(R.id.congresses_hint_text);
        Screens.idleUntil(() -> hint.getVisibility() == View.VISIBLE, 20_000);
        assertEquals(app().getString(R.string.congresses_problem_text), hint.getText().toString());

        // The answer is switched before tapping "Now", so that tap fetches an empty page and the
        // hint switches to the no-items text.
        server.setCatalogAnswer("empty");
        Screens.tap(manager, "Now");
        Screens.idleUntil(() -> hint.getVisibility() == View.VISIBLE
                && app().getString(R.string.congresses_no_items).equals(hint.getText().toString()), 20_000);
    }

    @Test
    public void downloadedCongressJoinsTheOfflineList() throws Exception {
        Activity manager = startToList();
        View mine = manager.findViewById(R.id.my_congresses_section);
        // The downloaded section stays hidden while nothing is downloaded.
        Screens.idleUntil(() -> mine.getVisibility() == View.GONE, 20_000);
        Screens.tap(manager, "Now");
        Screens.tap(manager, "neurodays");
        View online = manager.findViewById(R.id.all_congresses_container);
        // While the download runs, the row's switcher shows the progress bar.
        assertEquals(R.id.congress_status_progressBar, statusShown(online, "neurodays"));
        // Waits up to 60 seconds for the congress home to start, which marks the download as done.
        Screens.nextStarted(manager, 60_000);
        Screens.idleUntil(() -> mine.getVisibility() == View.VISIBLE && Screens.find(mine, "neurodays") != null, 20_000);
        // After the download the online row shows the status icon instead of the progress bar.
        Screens.idleUntil(() -> Screens.find(online, "neurodays") != null && statusShown(online, "neurodays") == R.id.status_icon, 20_000);
        assertTrue(server.getRequests().toString().contains("/ids/102 -> 200"));
    }

    @Test
    public void moreMenuInfoAndSeeAll() throws Exception {
        Activity manager = startToList();
        // The rows load asynchronously, so the more button can be reached only once boardclosed is
        // shown.
        Screens.idleUntil(() -> Screens.find(manager.getWindow().getDecorView(), "boardclosed") != null, 20_000);
        card(manager, "boardclosed").findViewById(R.id.congress_more_button).performClick();
        choose(manager, "Info");
        // The Info entry shows its dialog under the fragment tag "info_dialog_fragment".
        DialogFragment info = (DialogFragment) ((FragmentActivity) manager).getSupportFragmentManager().findFragmentByTag("info_dialog_fragment");
        View dialog = info.getDialog().getWindow().getDecorView();
        assertEquals("boardclosed", ((TextView) dialog.findViewById(R.id.congress_info_name)).getText().toString());
        assertEquals("Closed Board Meeting", ((TextView) dialog.findViewById(R.id.congress_info_description)).getText().toString());
        // Dismissing the dialog first lets the following tap reach "See all" on the list screen.
        info.dismiss();

        Screens.tap(manager, "See all");
        Intent seeAll = Screens.nextStarted(manager, 5_000);
        assertEquals(CongressesSeeAll.class.getName(), seeAll.getComponent().getClassName());
        Activity all = Screens.launch(seeAll);
        RecyclerView list = all.findViewById(R.id.congresses_recyclerview);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 11, 20_000);
        // Unlike the list screen, this list scrolls vertically, so the large scroll goes along y.
        list.scrollBy(0, 100_000);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 13, 20_000);
    }

    private static Application app() {
        // The Robolectric application, used for system services, strings and preferences.
        return RuntimeEnvironment.getApplication();
    }

    /** Start → congress list, the filter tapped, the congress tapped: it downloads and its home opens. */
    private static Intent download(String filter, String name) throws Exception {
        // Returns the Intent of the congress home that the download opened, so callers can launch
        // it.
        Activity manager = startToList();
        Screens.tap(manager, filter);
        Screens.tap(manager, name);
        return Screens.openedHome(manager);
    }

    private static Activity startToList() throws Exception {
        // Launches whatever screen the splash starts next; callers rely on that being the congress
        // list.
        return Screens.launch(Screens.nextStarted(Robolectric.buildActivity(SplashScreenView.class).setup().get(), 20_000));
    }

    /** The row (card) of the list that shows the congress name. */
    private static View card(Activity a, String name) {
        return card(a.getWindow().getDecorView(), name);
    }

    private static View card(View root, String name) {
        // The name must be on screen: Screens.find gives null otherwise and the climb below fails.
        View v = Screens.find(root, name);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The id of the status view a row shows (progress bar or offline pin). */
    private static int statusShown(View list, String name) {
        // Which child the ViewSwitcher shows tells progress bar from status icon by id.
        return ((ViewSwitcher) card(list, name).findViewById(R.id.congress_status_switcher)).getCurrentView().getId();
    }

    /** Chooses the item of the popup menu just shown. */
    private static void choose(Activity a, String title) {
        // Idles first so the popup opened by the preceding click exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group whose first child is it.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares with the CharSequence title, which may not be a String.
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Runs the item's click handling before the caller looks for its result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void submit(Activity gate, String keyword) {
        ((EditText) gate.findViewById(R.id.keyword_edittext)).setText(keyword);
        gate.findViewById(R.id.keyword_submit).performClick();
        // Only the main looper is idled; work the click starts on other threads still needs
        // idleUntil in the test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
