/*
 * Runs the app under Robolectric from its splash screen to the congress list and checks, against
 * the stub server in `server`, what downloading, opening and removing a congress does to stored
 * state. That stored state includes preferences, the congress database, the image directory, push
 * topics and calendar deletes. Each test boots through `startCongressList`, or through
 * `downloaded` when it needs a congress already stored. The row helpers `rows`, `collect`,
 * `statusSwitcher` and `showsStored` read a congress card's status from the live view tree. `menu`
 * reaches the card's overflow popup, which lives in its own window. `downloads` and the server's
 * stats log turn network traffic into countable assertions.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import app.common.AppStateHolder;
import app.common.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Subscribe;
import data.congress.CongressChangedEvent;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import stub.StubServer;

/**
 * Download, open and remove a congress from the congress list, and the dedicated congress's
 * metadata refresh at start, each from the app's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CongressDownloadTest extends StubServerTest {
    /**
     * The same Application the activities write into, so preferences, databases and directories
     * read here are the ones the app stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadStoresAndOpensCongress() throws Exception {
        Activity manager = startCongressList();
        List<String> rowStates = new ArrayList<>();
        // Records each congress-change event as "status:progress", giving the sequence the row was
        // driven through.
        Object recorder = new Object() {
            @Subscribe
            public void changed(CongressChangedEvent e) {
                rowStates.add(e.getStatus() + ":" + e.getProgress());
            }
        };
        // Registered before the tap, so the very first event of the download (progress 0) is not
        // missed.
        AppStateHolder.getInstance().register(recorder);
        Screens.tap(manager, "medsummit");
        // medsummit's stats setting is on: the stats notice shows over the home screen started before it
        assertEquals(StatsInfoDialog.class.getName(), Screens.nextStarted(manager, 60_000).getComponent().getClassName());
        // The wait above consumed the stats dialog's intent, so the home intent is now the next
        // one left in the shadow's queue; swapping these two reads would compare the wrong
        // activities.
        Intent home = shadowOf(manager).getNextStartedActivity();
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(101, home.getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, -1));
        // stored: its JSON among the loaded congresses, database, version, conferences, images as files
        assertEquals("European Medical Summit", PreferencesStore.loadCongresses(app).get(101).getLongName());
        assertEquals(101, PreferencesStore.getCurrentCongress(app).getCongressId());
        assertEquals("3", PreferencesStore.getVersion(app, "medsummit"));
        assertTrue(app.getDatabasePath("medsummit").isFile());
        assertFalse(PreferencesStore.getUserConferences(app, 101).isEmpty());
        assertTrue(app.getDir("medsummit_images", 0).list().length > 0);
        // Counts image rows still lacking a location or still keeping a link; any such row means
        // an image was not turned into a file.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("medsummit").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select count(*) from image_data where image_location is null or image_link is not null", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0)); // every image now a file the database points at
        }
        // the row showed the download's progress, then shows the stored status; the download stat reached the stub
        AppStateHolder.getInstance().unregister(recorder);
        // `containsAll` ignores order and repeats, so only the presence of 2:0, 2:80 and 2:100 is
        // required, while the last entry alone must be 3:100; the message prints the whole list on
        // failure.
        assertTrue(rowStates.toString(), rowStates.containsAll(List.of("2:0", "2:80", "2:100"))
                && rowStates.get(rowStates.size() - 1).equals("3:100"));
        // The congress may show in more than one visible list, so every matching card must show
        // the stored icon, and at least one must exist.
        Screens.idleUntil(() -> !rows(manager, "medsummit").isEmpty()
                && rows(manager, "medsummit").stream().allMatch(this::showsStored), 10_000);
        // The download stat is posted asynchronously, so its arrival at the stub is polled for
        // rather than asserted at once.
        Screens.idleUntil(() -> server.getStats().stream().anyMatch(r -> r.path.endsWith("/stats/download")
                && r.body.contains("\"congress\":101")), 10_000);
    }

    @Test
    public void storedCongressOpensWithoutDownload() throws Exception {
        Activity manager = downloaded("neurodays");
        // Taken after `downloaded`, so its own download request is already in the count and any
        // later one would raise it.
        int downloads = downloads();
        menu(manager, "neurodays", "Start");
        assertEquals(102, Screens.nextStarted(manager, 10_000).getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, -1));
        Screens.tap(manager, "neurodays");
        assertEquals(102, Screens.nextStarted(manager, 10_000).getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, -1));
        // Neither the menu's Start nor a plain tap may issue another `.compress` request.
        assertEquals(downloads, downloads());
    }

    @Test
    public void offlineShowsNoConnectionAndResetsRow() throws Exception {
        Activity manager = startCongressList();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.tap(manager, "medsummit");
        String text = app.getString(R.string.download_no_internet_conn);
        Screens.idleUntil(() -> Screens.find(manager.getWindow().getDecorView(), text) != null, 5_000);
        // A reset row hides its status switcher on every card that shows the congress.
        Screens.idleUntil(() -> rows(manager, "medsummit").stream().noneMatch(r -> statusSwitcher(r).getVisibility() == View.VISIBLE), 10_000);
        // No stored version means nothing of the congress was kept.
        assertNull(PreferencesStore.getVersion(app, "medsummit"));
    }

    @Test
    public void congressNeedingNewerAppAsksForUpdate() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Fixes the app's own version so the bumped congress version is the one judged newer.
        info.versionName = "3.0.1.2";
        server.bumpVersion("medsummit"); // "ver" 4: newer than the app
        Activity manager = startCongressList();
        Screens.tap(manager, "medsummit");
        Intent ask = Screens.nextStarted(manager, 10_000);
        assertEquals(NewAppVerQuestionDialog.class.getName(), ask.getComponent().getClassName());
        // No `.compress` request at all: the check stops the download before it starts.
        assertEquals(0, downloads());
        Screens.idleUntil(() -> rows(manager, "medsummit").stream().noneMatch(r -> statusSwitcher(r).getVisibility() == View.VISIBLE), 5_000);
        // its "Download" leads to the app's store page
        Activity dialog = Screens.launch(ask);
        dialog.findViewById(R.id.question_download_button).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(dialog).getNextStartedActivity().getDataString());
        // The store intent is checked first, then that the dialog also answered its caller with
        // OK.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }

    @Test
    public void brokenDownloadResetsRow() throws Exception {
        server.breakDownload("medsummit");
        Activity manager = startCongressList();
        Screens.tap(manager, "medsummit");
        // Waiting for the `.compress` request first makes sure the failure came from the download
        // itself, not from an earlier step.
        Screens.idleUntil(() -> server.getRequests().stream().anyMatch(r -> r.contains(".compress")), 20_000);
        Screens.idleUntil(() -> rows(manager, "medsummit").stream().noneMatch(r -> statusSwitcher(r).getVisibility() == View.VISIBLE), 20_000);
        assertNull(PreferencesStore.getVersion(app, "medsummit"));
        assertFalse(app.getDatabasePath("medsummit").exists());
        // A failed download opens nothing.
        assertNull(shadowOf(manager).getNextStartedActivity());
    }

    @Test
    public void removeDeletesCongressData() throws Exception {
        Activity again = downloaded("neurodays");
        // The download subscribed the congress's push topic; removal must drop it.
        assertTrue(topics().contains("C4ME102"));
        // Writes the congress's message preferences file so its deletion can be checked below.
        app.getSharedPreferences("MSGID102", 0).edit().putString("messages", "[]").commit();
        menu(again, "neurodays", "Remove");
        Screens.idleUntil(() -> PreferencesStore.loadCongresses(app).get(102) == null, 10_000);
        assertFalse(app.getDatabasePath("neurodays").exists());
        assertFalse(app.getDir("neurodays_images", 0).list().length > 0);
        assertNull(PreferencesStore.getVersion(app, "neurodays"));
        assertNull(PreferencesStore.getUserConferences(app, 102));
        // Preference files live in `shared_prefs` beside the files directory, so the file's
        // absence shows the whole preference set is gone.
        assertFalse(new File(app.getFilesDir().getParent(), "shared_prefs/MSGID102.xml").exists());
        // The removed congress was current, so the current selection falls back to id -1.
        assertEquals(-1, PreferencesStore.getCurrentCongress(app).getCongressId());
        assertFalse(topics().contains("C4ME102"));
        // stats are on for neurodays: its usage goes to the stub; the row is no longer shown as stored
        Screens.idleUntil(() -> server.getStats().stream().anyMatch(r -> r.path.endsWith("/stats/usage")), 10_000);
        Screens.idleUntil(() -> rows(again, "neurodays").stream().noneMatch(this::showsStored), 10_000);
    }

    @Test
    public void removeWithB2MatchMeetingsAsksFirst() throws Exception {
        Activity again = downloaded("medsummit");
        // The long is the meeting's calendar event id: a second save below uses 77, and the delete
        // is then expected on event 77.
        PreferencesStore.saveMeetingEpoch(app, "medsummit", "m1", 1L);
        menu(again, "medsummit", "Remove");
        Intent ask = Screens.nextStarted(again, 10_000);
        assertEquals(DelB2MatchQuestionDialog.class.getName(), ask.getComponent().getClassName());
        // "Keep": the meetings are forgotten, their calendar events stay
        Activity keep = Screens.launch(ask);
        keep.findViewById(R.id.del_b2match_keep_button).performClick();
        assertTrue(PreferencesStore.getMeetingsMap(app, "medsummit").isEmpty());
        assertTrue(keep.isFinishing());
        // Keep must issue no calendar delete at all.
        assertTrue(shadowOf(app.getContentResolver()).getDeleteStatements().isEmpty());
        // "Remove": the meetings' calendar events go too
        PreferencesStore.saveMeetingEpoch(app, "medsummit", "m1", 77L);
        Activity remove = Screens.launch(ask);
        remove.findViewById(R.id.del_b2match_remove_button).performClick();
        assertTrue(PreferencesStore.getMeetingsMap(app, "medsummit").isEmpty());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 77),
                shadowOf(app.getContentResolver()).getDeleteStatements().get(0).getUri());
        // the congress itself is removed either way
        Screens.idleUntil(() -> !app.getDatabasePath("medsummit").exists(), 10_000);
    }

    @Test
    public void dedicatedCongressRefreshesItsEntryAtStart() throws Exception {
        downloaded("medsummit");
        // Fetches the congress's catalog entry and stores it back with a changed place, so a
        // refresh is visible as the place changing back.
        JSONObject entry = new JSONObject(catalog("ids/101")).getJSONArray("tCongresses").getJSONObject(0);
        entry.put("place", "Old place");
        app.getSharedPreferences("loaded_congresses", 0).edit().putString("101", entry.toString()).commit();
        // A dedicated current selection is what makes the splash refresh the entry on start.
        CongressSelection dedicated = new CongressSelection();
        dedicated.setCongressId(101);
        dedicated.setDedicated(true);
        PreferencesStore.saveCurrentCongress(app, dedicated);
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Screens.nextStarted(splash, 20_000);
        // Waits for the stored entry to change, then checks it now holds the catalog's place.
        Screens.idleUntil(() -> !"Old place".equals(PreferencesStore.loadCongresses(app).get(101).getPlace()), 10_000);
        assertEquals("Warsaw, Expo Hall", PreferencesStore.loadCongresses(app).get(101).getPlace());
    }

    /** The start with nothing stored, up to the congress list's "Now" filter. */
    private Activity startCongressList() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        // The splash's first started activity is the congress list, which `launch` then builds.
        Activity manager = Screens.launch(Screens.nextStarted(splash, 20_000));
        Screens.tap(manager, "Now");
        return manager;
    }

    /** The congress list after the congress was downloaded and opened, as the user finds it on coming back. */
    private Activity downloaded(String name) throws Exception {
        Activity manager = startCongressList();
        Screens.tap(manager, name);
        // Waits for the first screen the download starts; the empty loop below drains every other
        // queued intent so later waits see only new starts.
        Screens.nextStarted(manager, 60_000);
        while (shadowOf(manager).getNextStartedActivity() != null) ;
        return manager;
    }

    private int downloads() {
        // Each `.compress` request is one congress download, so this counts downloads seen by the
        // stub.
        return (int) server.getRequests().stream().filter(r -> r.contains(".compress")).count();
    }

    private static String catalog(String path) throws Exception {
        // Reads the catalog straight from the stub over HTTP, not through the app.
        try (InputStream in = new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT
                + "/availableCon2/resources/entities.tcongresses/" + path).openStream()) {
            String signed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Drops everything up to and including the first ';'; with no ';' `indexOf` gives -1
            // and the whole body is kept.
            return signed.substring(signed.indexOf(';') + 1);
        }
    }

    /** The rows (cards) of the lists that show the congress's name. */
    private static List<View> rows(Activity a, String name) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), name, out);
        return out;
    }

    /**
     * Invisible subtrees are skipped whole, so cards in hidden lists never count.
     */
    private static void collect(View v, String name, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A name label matching exactly marks a card; its ancestors are walked up to the first one
        // holding a status switcher, which is taken as the card.
        if (v.getId() == R.id.congress_name_label && name.contentEquals(((TextView) v).getText())) {
            View row = v;
            while (row.findViewById(R.id.congress_status_switcher) == null) row = (View) row.getParent();
            out.add(row);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), name, out);
        }
    }

    private static ViewSwitcher statusSwitcher(View row) {
        return row.findViewById(R.id.congress_status_switcher);
    }

    private boolean showsStored(View row) {
        ViewSwitcher s = statusSwitcher(row);
        // Stored means the switcher is shown and its current child is the status icon rather than
        // its other child.
        return s.getVisibility() == View.VISIBLE && s.getCurrentView().getId() == R.id.status_icon;
    }

    /** Opens the row's "more" menu and picks the item, as a finger would. */
    private static void menu(Activity a, String name, String item) throws Exception {
        // Waits for the card, since the list may still be loading, then uses the first card found.
        Screens.idleUntil(() -> !rows(a, name).isEmpty(), 20_000);
        rows(a, name).get(0).findViewById(R.id.congress_more_button).performClick();
        // Idling lets the popup open before its window is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is its own window, outside the activity's decor view, so every window root is
        // searched.
        for (View root : windowViews()) {
            TextView t = Screens.find(root, item);
            if (t == null) continue;
            View v = t;
            while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            // Goes through the list's item-click path, so the app's menu listener runs as for a
            // real touch.
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached only when no window shows the item.
        throw new AssertionError("no menu item " + item);
    }

    /** The push topics the app is subscribed to (held by the messaging stand-in). */
    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        // Reads the private `topics` set of the messaging singleton by reflection.
        Field f = FirebaseMessaging.class.getDeclaredField("topics");
        f.setAccessible(true);
        return (Set<String>) f.get(FirebaseMessaging.getInstance());
    }

    @SuppressWarnings("unchecked")
    private static List<View> windowViews() throws Exception {
        // `WindowManagerGlobal` is hidden API, reached by reflection; the result is copied so
        // later window changes do not alter the returned list.
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        Object global = g.getMethod("getInstance").invoke(null);
        return new ArrayList<>((List<View>) g.getMethod("getWindowViews").invoke(global));
    }
}
