/*
 * Opens a downloaded congress's home against the stub server and drives the day pager, the
 * time-zone switch, the drawer, the options menu and the dialogs. It also covers every outcome of
 * the update check: a newer version installed, already newest, error, busy server, offline, and
 * the update notification. Most tests start from `home`, which downloads medsummit, waits for its
 * first day page and drains the started intents. `clickRow` and `drawerRows` work on adapter rows.
 * `ratePrompts` watches the content frame for the rate crouton. `versionChecks` and
 * `awaitVersionChecks` count the stub's version requests without running the main looper. Shared
 * state between tests includes the crouton queue, cleared before each, and static refresh flags;
 * one test stops `server` and starts a new one on the default port.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import agenda.AgendaDaysPagerFragment;
import agenda.SessionEventsFragment;
import agenda.SpeakersFragment;
import agenda.SponsorsFragment;
import app.prefs.PreferencesStore;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaItemSearchCategories;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ChatAccountDialog;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import pl.bramevex.myconf.activities.UpdateQuestionDialog;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import stub.StubServer;

/** The congress home, its drawer, the update check, the options menu and the dialogs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CongressHomeTest extends StubServerTest {
    @Before
    public void clearCroutons() {
        Crouton.cancelAllCroutons(); // the library's queue is static: croutons of an earlier test's activity would hold it
    }

    /** The downloaded congress's home, its first day pages loaded. */
    private Activity home() throws Exception {
        // "Main Programme" showing is the sign that the first day page has loaded.
        Activity a = Screens.launch(Screens.downloadCongress("medsummit"));
        Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), "Main Programme") != null, 20_000);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the B2Match account question the congress asks at its start
        }
        return a;
    }

    /** Clicks the adapter row that shows text, as a finger on a list row would. */
    private static void clickRow(Activity a, String text) throws InterruptedException {
        // Waits for the text, then climbs to the view directly under the adapter view and clicks
        // it by position and id, so the list's own listener runs; idling lets that listener's work
        // finish.
        Screens.idleUntil(() -> Screens.find(a.getWindow().getDecorView(), text) != null, 20_000);
        View row = Screens.find(a.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every row of the drawer list with the texts its view shows. */
    private static List<String> drawerRows(Activity a) {
        // Each row is built fresh with no recycled view, and its texts are joined with "|", so a
        // row showing two texts reads "a|b".
        ListView list = a.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * The rate prompts that the screen adds from now on, seen as they come: one slow step of the main looper can
     * outlast the prompt's 3 s on screen.
     */
    private static List<View> ratePrompts(Activity a) {
        // Set on the content frame, where croutons are added; this replaces any hierarchy listener
        // already on that frame. Only added views holding the rate text are kept.
        List<View> prompts = new ArrayList<>();
        ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (Screens.find(child, str(R.string.crouton_rate_app)) != null) prompts.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return prompts;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void homeShowsDaysBySessionsOfConferencesAndOpensSession() throws Exception {
        Activity a = home();
        View root = a.getWindow().getDecorView();
        assertNotNull(Screens.find(root, "Workshops"));
        // The pager's page count is the congress's day count.
        assertEquals(3, ((ViewPager) root.findViewById(R.id.pager)).getAdapter().getCount()); // 3 days
        assertNotNull(Screens.find(root, str(R.string.agenda_tabs_view_button_days)));

        // the time-zone switch in the action bar
        SwitchCompat zone = root.findViewById(R.id.timezoneSwitchForActionBar);
        // The switch shows a toast and stores `change_time_zone` as true in the default
        // preferences.
        zone.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.main_app_options_actionbar_timezone), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("change_time_zone", false));

        // the conference's info button, then a session
        Screens.tap(a, "i");
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(ConferenceDescriptionView.class.getName(), info.getComponent().getClassName());
        Activity conference = Screens.launch(info);
        Screens.idleUntil(() -> Screens.find(conference.getWindow().getDecorView(), "Main Scientific Programme") != null, 10_000);
        // The session row is on the home, not on the conference screen just opened.
        clickRow(a, "Opening Ceremony");
        Screens.idleUntil(() -> ((FragmentActivity) a).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SessionEventsFragment && f.isVisible()), 10_000);
    }

    @Test
    public void drawerShowsCongressEntriesAndStartsTheirScreens() throws Exception {
        Activity a = home();
        List<String> rows = drawerRows(a);
        // Only medsummit's features appear, in this order; index 0 is the header carrying the
        // congress name.
        assertEquals(Arrays.asList("European Medical Summit", "Search", "Agenda", "Info", "Venue", "Floor plans", "Hotels",
                "Inbox", "Notes", "Speakers", "Partners", "News", "Live streams", "Exhibition", "Conferences"), rows);
        ListView list = a.findViewById(R.id.left_drawer);
        // the header's logo is the congress's stored image, not the app's fallback logo
        ImageView logo = list.getAdapter().getView(0, null, list).findViewById(R.id.drawer_header_logo);
        // The images differ when their bitmap widths differ, so a header still showing the
        // fallback logo would fail here.
        assertNotEquals(((BitmapDrawable) a.getDrawable(R.drawable.c4me_logo_2_200_200)).getBitmap().getWidth(),
                ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        // Position 0 is the header; clicking it opens the congress description.
        list.performItemClick(null, 0, 0);
        Intent header = shadowOf(a).getNextStartedActivity();
        assertEquals(CongressDescriptionListView.class.getName(), header.getComponent().getClassName());
        Activity desc = Screens.launch(header);
        Screens.idleUntil(() -> desc.findViewById(R.id.congress_description_name) != null
                && desc.findViewById(R.id.congress_description_name).getVisibility() == View.VISIBLE, 10_000);
        assertTrue(Screens.texts(desc.getWindow().getDecorView()).contains("European Medical Summit"));

        int venue = rows.indexOf(str(R.string.main_app_tabs_view_button_venue));
        list.performItemClick(null, venue, venue);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VenueSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The extra is counted without the header: Venue sits at drawer index 4, so the extra is
        // 3.
        assertEquals(venue - 1, next.getIntExtra("listElemId", -1));
        // Opening a drawer entry finishes the home.
        assertTrue(a.isFinishing());
    }
    @Test
    public void checkForUpdatesInstallsNewerVersionThenRatePromptOpensStore() throws Exception {
        Activity a = home();
        // Watching starts before the check, so a prompt added at any point during it is caught.
        List<View> prompts = ratePrompts(a);
        // Publishes a newer version on the stub and returns its version string, later expected in
        // the stored version.
        String version = server.bumpVersion("medsummit");
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        // The checking toast comes at once, before any answer from the stub.
        assertEquals(str(R.string.update_checking_updates), ShadowToast.getTextOfLatestToast());
        Intent progress = Screens.nextStarted(a, 20_000);
        assertEquals(MyProgressDialog.class.getName(), progress.getComponent().getClassName());
        Activity dialog = Screens.launch(progress);
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), str(R.string.congress_updating_db)));

        // the finished update closes the progress dialog by its broadcast, says so and flags the views for reload
        Screens.idleUntil(dialog::isFinishing, 30_000);
        Screens.idleUntil(() -> str(R.string.update_downloaded).equals(ShadowToast.getTextOfLatestToast()), 1000);
        assertEquals(version, PreferencesStore.getVersion(a, "medsummit"));
        // Static flags the agenda, speakers and partners screens read to reload on return.
        assertTrue(AgendaDaysPagerFragment.refreshNeeded && SpeakersFragment.reloadOnResume && SponsorsFragment.refreshNeeded);

        // the rate prompt: a tap opens the store page and is remembered
        Screens.idleUntil(() -> !prompts.isEmpty(), 10_000);
        prompts.get(0).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(str(R.string.google_play_store_c4me_url), store.getDataString());
        // A tap on the prompt is stored, so it is not shown again.
        assertTrue(PreferencesStore.isRateClicked(a));
    }

    @Test
    public void sameVersionSaysNewestAndRatePromptClosesForGood() throws Exception {
        Activity a = home();
        List<View> prompts = ratePrompts(a);
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        // Without a newer version the check says newest and still shows the rate prompt.
        Screens.idleUntil(() -> str(R.string.update_got_newest).equals(ShadowToast.getTextOfLatestToast()) && !prompts.isEmpty(), 20_000);
        prompts.get(0).findViewById(R.id.rate_crouton_close).performClick();
        Screens.idleUntil(() -> a.getWindow().getDecorView().findViewById(R.id.rate_crouton_close) == null, 10_000);
        // Closing the prompt is stored the same way as tapping it.
        assertTrue(PreferencesStore.isRateClicked(a));

        // Clears the previous toast and prompts, so the second check's toast and any new prompt
        // are seen afresh.
        ShadowToast.reset();
        prompts.clear();
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        Screens.idleUntil(() -> str(R.string.update_got_newest).equals(ShadowToast.getTextOfLatestToast()), 20_000);
        // A second of looper time gives a prompt the chance to appear; none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prompts.isEmpty());
    }

    @Test
    public void updateLoopNotifiesAndNotificationActionRunsTheUpdate() throws Exception {
        // The version is bumped before the home starts, so its first background check already
        // finds a newer one.
        Intent intent = Screens.downloadCongress("medsummit");
        String version = server.bumpVersion("medsummit");
        Activity a = Screens.launch(intent);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification is posted with id 10.
        Screens.idleUntil(() -> shadowOf(nm).getNotification(10) != null, 20_000);
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals(str(R.string.update_notification_title), n.extras.getString(Notification.EXTRA_TITLE));

        // Sending its content intent runs the update as the notification's action would.
        n.contentIntent.send();
        Screens.idleUntil(() -> str(R.string.update_downloaded).equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertEquals(version, PreferencesStore.getVersion(a, "medsummit"));
    }

    private long versionChecks() {
        // Each such request line is one version check of medsummit.
        return server.getRequests().stream().filter(r -> r.startsWith("GET /sqlites/medsummit/version")).count();
    }

    /** Waits, without running the main looper, until the stand-in has answered n version checks of medsummit. */
    private void awaitVersionChecks(long n) throws InterruptedException {
        // Polls in real time every 20 ms and fails after 20 s; the main looper is not run, so the
        // app's reaction to an answer waits until the test idles.
        long end = System.currentTimeMillis() + 20_000;
        while (versionChecks() < n) {
            assertTrue("version checks", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void checkForUpdatesFailingSaysErrorBusyOrOffline() throws Exception {
        Activity a = home();
        // the version checked and confirmed vanishes before its download (a newer one is published): error
        server.bumpVersion("medsummit");
        long before = versionChecks();
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        awaitVersionChecks(before + 1);
        // Idling lets the app act on the first answer, which sends the second version check.
        shadowOf(Looper.getMainLooper()).idle(); // code 1: the update checks again
        awaitVersionChecks(before + 2);
        // Bumping again after the second check means the confirmed version is no longer the newest
        // when its download is asked for, giving the error toast.
        server.bumpVersion("medsummit");
        Screens.idleUntil(() -> str(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()), 30_000);

        // With the stub stopped, requests fail and the check reports a busy server.
        server.stop();
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        Screens.idleUntil(() -> str(R.string.update_busy_server).equals(ShadowToast.getTextOfLatestToast()), 30_000);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check stops before any request and reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(a).clickMenuItem(R.id.menuCheckUpdate);
        Screens.idleUntil(() -> str(R.string.update_no_internet_conn).equals(ShadowToast.getTextOfLatestToast()), 30_000);
        // Starts a new stub on the default port and stores it back, so `server` again holds a
        // running server.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }
    @Test
    public void optionsMenuOpensSettingsAboutLicencesInfoRateAndCongresses() throws Exception {
        Activity a = home();
        shadowOf(a).clickMenuItem(R.id.menuSettings);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        Activity prefs = Screens.launch(settings);
        // medsummit has stats, B2Match and chat: each opens its dialog
        clickRow(prefs, str(R.string.prefs_stats_title));
        assertEquals(StatsQuestionDialog.class.getName(), shadowOf(prefs).getNextStartedActivityForResult().intent.getComponent().getClassName());
        clickRow(prefs, str(R.string.prefs_b2match_title));
        assertEquals(B2MatchAccountDialog.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        clickRow(prefs, str(R.string.prefs_chat_nickname_title));
        assertEquals(ChatAccountDialog.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        // Clicking the time-zone row toggles the stored preference.
        clickRow(prefs, str(R.string.prefs_change_time_zone_title));
        assertTrue(Preferences.getChangeTimeZone(prefs));

        shadowOf(a).clickMenuItem(R.id.menuAbout);
        Activity about = Screens.launch(shadowOf(a).getNextStartedActivity());
        about.findViewById(R.id.about_cas_logo).performClick();
        assertEquals(str(R.string.about_cas_url), shadowOf(about).getNextStartedActivity().getDataString());

        shadowOf(a).clickMenuItem(R.id.menuLicences);
        Intent licences = shadowOf(a).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
        Activity libs = Screens.launch(licences);
        Screens.idleUntil(() -> Screens.find(libs.getWindow().getDecorView(), "AboutLibraries") != null, 10_000);

        shadowOf(a).clickMenuItem(R.id.menuCongressInfo);
        assertEquals(CongressDescriptionListView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menuRateApp);
        assertEquals(str(R.string.google_play_store_c4me_url), shadowOf(a).getNextStartedActivity().getDataString());
        // Leaving for the congress list also finishes the home.
        shadowOf(a).clickMenuItem(R.id.menuCongresses);
        assertEquals(CongressManager.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void questionDialogsAnswerTheirCallers() throws Exception {
        Activity a = home();
        // QuestionDialog: OK sends the caller's broadcast with the B2Match id and answers RESULT_OK
        Intent[] got = new Intent[1];
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got[0] = i;
            }
        }, new IntentFilter("vote_confirmed"));
        // The caller names the broadcast action and the id to forward; OK sends that action
        // carrying the id.
        Intent ask = new Intent(a, QuestionDialog.class).putExtra("message", "Vote?").putExtra("broadcast_intent", "vote_confirmed")
                .putExtra("b2match_id", "4711");
        Activity q = Screens.launch(ask);
        assertNotNull(Screens.find(q.getWindow().getDecorView(), "Vote?"));
        // The OK button uses the `question_download_button` id.
        q.findViewById(R.id.question_download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4711", got[0].getStringExtra("b2match_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());

        // UpdateQuestionDialog: cancel answers RESULT_CANCELED; OK answers RESULT_OK with the index, and as
        // request 114 the home then updates
        Activity no = Screens.launch(new Intent(a, UpdateQuestionDialog.class).putExtra("update_size", 1));
        no.findViewById(R.id.question_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
        Intent confirm = new Intent(a, UpdateQuestionDialog.class).putExtra("update_size", 1).putExtra("congress_index", 3);
        Activity yes = Screens.launch(confirm);
        assertNotNull(Screens.find(yes.getWindow().getDecorView(), str(R.string.update_question)));
        yes.findViewById(R.id.question_download_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        // OK passes the caller's congress index back in its result.
        assertEquals(3, shadowOf(yes).getResultIntent().getIntExtra("congress_index", -1));
        String version = server.bumpVersion("medsummit");
        // Starting for request 114 and then feeding back OK makes the home react as if the dialog
        // had answered it, which runs the update.
        a.startActivityForResult(confirm, 114);
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, shadowOf(yes).getResultIntent());
        Screens.idleUntil(() -> str(R.string.update_downloaded).equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertEquals(version, PreferencesStore.getVersion(a, "medsummit"));
    }
    @Test
    public void agendaItemSearchDialogSendsItsSearchOrCancel() throws Exception {
        Activity a = home();
        List<String> rows = drawerRows(a);
        int streams = rows.indexOf(str(R.string.main_app_tabs_view_button_streams));
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, streams, streams);
        Activity s = Screens.launch(shadowOf(a).getNextStartedActivity());
        View search = s.findViewById(R.id.agendaitem_search_button);
        Screens.idleUntil(() -> search.isShown(), 10_000);
        search.performClick();
        Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(AgendaItemSearchCategories.class.getName(), ask.getComponent().getClassName());

        // One receiver listens for both actions, so `got[0]` holds whichever came last.
        Intent[] got = new Intent[1];
        IntentFilter filter = new IntentFilter("agendaitem_search_streams");
        filter.addAction("agendaitem_search_cancelled");
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got[0] = i;
            }
        }, filter);
        Activity d = Screens.launch(ask);
        ((TextView) d.findViewById(R.id.agendaitem_search_edit_cat_agendaitem_name)).setText(" Opening ");
        d.findViewById(R.id.agendaitem_search_cat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("agendaitem_search_streams", got[0].getAction());
        assertEquals("Opening", got[0].getStringExtra("agendaitemname"));
        assertTrue(d.isFinishing());

        // A fresh dialog from the same intent, searched with an empty name, sends the cancel
        // broadcast instead.
        Activity empty = Screens.launch(ask);
        empty.findViewById(R.id.agendaitem_search_cat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("agendaitem_search_cancelled", got[0].getAction());
    }
    @Test
    public void settingsShowOnlyThePrefsOfTheCongressFeatures() throws Exception {
        Activity a = Screens.launch(Screens.downloadCongress("neurodays")); // stats only: no B2Match, no chat
        shadowOf(a).clickMenuItem(R.id.menuSettings);
        Activity prefs = Screens.launch(shadowOf(a).getNextStartedActivity());
        View root = prefs.getWindow().getDecorView();
        // Only the rows of features neurodays has are shown, so the meetings and chat rows and the
        // chat category are absent.
        assertNotNull(Screens.find(root, str(R.string.prefs_stats_title)));
        assertNotNull(Screens.find(root, str(R.string.stats_enabled_label)));
        assertNull(Screens.find(root, str(R.string.prefs_b2match_title)));
        assertNull(Screens.find(root, str(R.string.prefs_chat_nickname_title)));
        assertNull(Screens.find(root, str(R.string.prefs_chat_category)));
    }
}
