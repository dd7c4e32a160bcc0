/*
 * Robolectric tests that drive the exhibition, stand, floor plan, venue, hotel, info and sponsor
 * screens as a user would, checking what they show and which Intents they start. Each test opens
 * its screen through openTab and then works only on the Activity's decor view through the Screens
 * helpers, which launch Intents, idle the main looper and poll for text. Clicks and key presses
 * run on the paused main looper, so every helper that acts idles the looper before it returns.
 * Votes and scans go to the server fixture held in the inherited server field. Two tests hold a
 * congress's write lock from LockRegistry so that a background load or vote waits while the test
 * acts.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.github.chrisbanes.photoview.PhotoView;
import com.journeyapps.barcodescanner.CaptureActivity;
import java.time.Duration;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.FloorplansGallerySherlockActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import app.congress2.LockRegistry;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import stub.StubServer;

/**
 * Exhibitions, stands, floor plans, venue, hotels, info and sponsors, each reached from the app's start
 * (download of medsummit, its home, then the Intent its drawer entry sends).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExhibitionVenueTest extends StubServerTest {
    /** Downloads a congress (medsummit unless named), opens its home and then the tab activity as its drawer entry does. */
    private static Activity openTab(Class<? extends Activity> tab) throws Exception {
        // Every test but the failed-vote one runs against the medsummit congress.
        return openTab("medsummit", tab);
    }

    private static Activity openTab(String congress, Class<? extends Activity> tab) throws Exception {
        // The home is launched first so that its live instance can be the context of the tab's
        // Intent.
        Activity home = Screens.launch(Screens.downloadCongress(congress));
        // The extra listElemId is set to 1 on every tab Intent; the tab Activity is returned once
        // Screens.launch has run it.
        return Screens.launch(new Intent(home, tab).putExtra("listElemId", 1));
    }

    private static View root(Activity a) {
        // The decor view holds the action bar as well as the content, so text searches also reach
        // action bar buttons.
        return a.getWindow().getDecorView();
    }

    /** Waits until the screen shows text. */
    private static void waitFor(Activity a, String text) throws InterruptedException {
        // Polls Screens.find with a 20 second limit, so rows filled by a background load are
        // waited for.
        Screens.idleUntil(() -> Screens.find(root(a), text) != null, 20_000);
    }

    /** Clicks the list row that shows text, as a finger on that row would. */
    private static void clickRow(Activity a, String text) throws InterruptedException {
        // Waiting first matters: if the text is not shown yet, Screens.find returns null and the
        // walk up the parents fails.
        waitFor(a, text);
        clickRow(root(a), text);
    }

    private static void clickRow(View root, String text) {
        // The text must sit inside an AbsListView; otherwise the walk reaches the window root,
        // whose parent is not a View, and the cast fails.
        View row = Screens.find(root, text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        // The position and id come from the list itself, so OnItemClickListener receives the same
        // values a finger tap would give.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        // Idling runs what the click posted, such as fragment commits and started Activities,
        // before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the device's Back key. */
    private static void back(Activity a) {
        // Both halves are needed: Activity starts tracking Back on the down event and calls
        // onBackPressed only on the matching up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idles so the finished or popped screen is gone before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of type under root whose row shows text (or any, for null). */
    private static <T extends View> T viewNear(View root, String text, Class<T> type) {
        // The match itself must be VISIBLE; a hidden match is not returned, but its children are
        // still searched when it is a group.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Groups that do not contain the text are skipped, so the depth-first search only
                // follows branches holding it; plain leaf views are checked whatever their text.
                // With "MedTech Devices" this reaches the CheckBox in that stand's row and not the
                // first one in the list.
                if (text != null && c instanceof ViewGroup && Screens.find(c, text) == null) continue;
                T t = viewNear(c, text, type);
                if (t != null) return t;
            }
        }
        // Null when no visible view of the type lies on a branch holding the text.
        return null;
    }

    @Test
    public void exhibitionTabListsExhibitionsWithImagesAndVenueMap() throws Exception {
        Activity a = openTab(ExhibitionSherlockFragmentActivity.class);
        // Switches the exhibition screen to its info view, where the exhibition name and picture
        // are shown.
        Screens.tap(a, a.getString(R.string.exhibition_tabs_view_button_info));
        waitFor(a, "INDUSTRY EXHIBITION");
        View row = Screens.find(root(a), "INDUSTRY EXHIBITION");
        // The search starts at the title's parent, so an ImageView beside the title in the same
        // layout is found; null text turns pruning off.
        ImageView image = viewNear((View) row.getParent(), null, ImageView.class);
        assertNotNull(image);
        // A non-null drawable shows the picture was loaded and set, not only laid out.
        assertNotNull(image.getDrawable());
        Screens.tap(a, a.getString(R.string.exhibition_venue_map_button));
        // The venue map screen names its floors; "Ground floor" appearing shows the map list
        // loaded.
        waitFor(a, "Ground floor");
        Screens.snap(a, "venue-map");

        // Back before the exhibition has loaded (its load waits for a database update) leads to the agenda.
        ReentrantReadWriteLock update = LockRegistry.getLock("medsummit");
        // While the write lock is held, the new screen's load cannot read the database, so the
        // Back below comes before any data.
        update.writeLock().lock();
        try {
            Activity early = Screens.launch(new Intent(a, ExhibitionSherlockFragmentActivity.class));
            // onKeyDown is called directly; the assertion expects the screen to start the agenda
            // rather than just finish.
            early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(AgendaSherlockFragmentActivity.class.getName(),
                    shadowOf(early).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Released in finally so that a failed assertion does not leave the load waiting on
            // the lock.
            update.writeLock().unlock();
        }
    }

    @Test
    public void standsGroupedWithPlannerShowAllAndSearchThatKeepsWorking() throws Exception {
        Activity a = openTab(ExhibitionSherlockFragmentActivity.class);
        waitFor(a, "Industry Exhibition");
        // Stand numbers and company names of the fixture are all shown, grouped in the list.
        assertTrue(Screens.texts(root(a)).containsAll(List.of("A1", "MedTech Devices", "A2", "PharmaCo", "B1", "B2")));

        // The planner checkbox of a stand adds it and keeps it across a reload ("Show all").
        CheckBox box = viewNear(root(a), "MedTech Devices", CheckBox.class);
        // performClick toggles the box and runs its listener, which puts the stand into the
        // planner.
        box.performClick();
        Screens.tap(a, a.getString(R.string.exhibition_stands_show_all));
        // viewNear is called afresh on each poll because the reload rebuilds the rows; a CheckBox
        // kept from before the reload could be a stale view.
        Screens.idleUntil(() -> viewNear(root(a), "MedTech Devices", CheckBox.class) != null
                && viewNear(root(a), "MedTech Devices", CheckBox.class).isChecked(), 10_000);

        // Searches by stand name; the wait below needs the other company gone and PharmaCo still
        // shown at once.
        search(a, R.id.exhibition_search_edit_cat_stand_name, "Pharma");
        Screens.idleUntil(() -> Screens.find(root(a), "MedTech Devices") == null && Screens.find(root(a), "PharmaCo") != null, 10_000);

        // A stand opens, and back on the list the search still answers: by company this time.
        Screens.tap(a, a.getString(R.string.exhibition_stands_show_all));
        // The list rows show company names; the stand screen titles itself "<stand>: <company>",
        // as in "B1: Devices International".
        clickRow(a, "Devices International");
        waitFor(a, "B1: Devices International");
        // Back returns to the stands list, whose search must still answer after a stand was
        // opened.
        back(a);
        // This time the company field of the same dialog is filled.
        search(a, R.id.exhibition_search_edit_cat_company, "MedTech Devices Ltd");
        Screens.idleUntil(() -> Screens.find(root(a), "MedTech Devices") != null && Screens.find(root(a), "PharmaCo") == null, 10_000);
    }

    @Test
    public void standDetailsShowContactInfoMapAndTakeOneVote() throws Exception {
        Activity a = openTab(ExhibitionSherlockFragmentActivity.class);
        // Opens stand A1 from its row; its title below confirms which stand loaded.
        clickRow(a, "MedTech Devices");
        waitFor(a, "A1: MedTech Devices");
        // Joined with line breaks so that a failed assertion prints the whole screen.
        String shown = String.join("\n", Screens.texts(root(a)));
        assertTrue(shown, shown.contains("Product launch") && shown.contains("Adam Sales") && shown.contains("www.medtech.example")
                && shown.contains("+48 22 111 11 11") && shown.contains("sales@medtech.example"));

        // The map shows the stand's place; a tap opens it large in MapRegionActivity.
        ImageView map = a.findViewById(R.id.new_stand_description_map);
        assertNotNull(map.getDrawable());
        // The click on the map starts MapRegionActivity; nextStarted waits up to 5 seconds for
        // that Intent.
        map.performClick();
        Activity region = Screens.launch(Screens.nextStarted(a, 5_000));
        assertEquals(MapRegionActivity.class, region.getClass());
        // The region screen must stay open and have its picture set.
        assertTrue(!region.isFinishing() && ((ImageView) region.findViewById(R.id.imageView)).getDrawable() != null);

        // One star: medsummit votes through B2Match, so the sign-in comes first; then the question, then the vote.
        RatingBar stars = a.findViewById(R.id.new_stand_description_vote);
        // The listener is called with fromUser true, as a finger setting one star gives; setRating
        // alone would report fromUser false.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 1f, true);
        // The first screen the star starts for medsummit is the sign-in one.
        Activity signIn = Screens.launch(Screens.nextStarted(a, 5_000));
        ((EditText) signIn.findViewById(R.id.b2match_user_id)).setText("4711");
        signIn.findViewById(R.id.b2match_save_button).performClick();
        // After the sign-in the vote goes through QuestionDialog and waits for the thank-you
        // toast.
        vote(a, stars, R.string.exhibition_thank_you_for_your_vote);
        assertTrue(server.getVotes().get(0), server.getVotes().get(0).endsWith(",101;1;1;4711"));
        // An accepted vote keeps one star and disables the bar, so a second vote cannot be given.
        assertTrue(stars.getRating() == 1f && !stars.isEnabled());

        // A stand whose place on the map has no outline still shows the map.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("medsummit").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Region 6 is the one the Medical Books stand is then expected to use.
            db.execSQL("update region set coordinates = null where id = 6");
        }
        // Back to the list first, because clickRow needs the list row and a fresh stand screen
        // reads the changed region.
        back(a);
        clickRow(a, "Medical Books");
        waitFor(a, "B2: Medical Books");
        assertNotNull(((ImageView) a.findViewById(R.id.new_stand_description_map)).getDrawable());
    }

    @Test
    public void aVoteThatFailsCanBeRepeatedAndOneAcceptedLocksTheExhibition() throws Exception {
        // neurodays votes without the sign-in step, so confirmVote meets QuestionDialog at once.
        Activity a = openTab("neurodays", ExhibitionSherlockFragmentActivity.class);
        clickRow(a, "PharmaCo");
        waitFor(a, "A2: PharmaCo");
        RatingBar stars = a.findViewById(R.id.new_stand_description_vote);
        // With the server stopped, the vote request fails and the invalid-vote toast is expected.
        server.stop();
        vote(a, stars, R.string.exhibition_invalid_vote);
        // A failed vote resets the bar to zero and leaves it enabled, so the vote can be repeated.
        assertTrue(stars.getRating() == 0f && stars.isEnabled());
        // The new server is kept in the field, so the vote checks below read its records.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        // The stand is left while its vote is on the way (held back by a database update): the
        // vote still counts.
        ReentrantReadWriteLock update = LockRegistry.getLock("neurodays");
        // With the write lock held, the vote waits in the background while the stand screen is
        // left.
        update.writeLock().lock();
        try {
            // Confirms one star again, this time with the server up.
            confirmVote(a, stars);
            // Leaves the stand before the vote can finish.
            back(a);
        } finally {
            // Releasing the lock lets the waiting vote go on; it must still be sent and answered.
            update.writeLock().unlock();
        }
        // The thank-you toast still appears although the stand screen is closed.
        Screens.idleUntil(() -> a.getString(R.string.exhibition_thank_you_for_your_vote).equals(ShadowToast.getTextOfLatestToast()), 20_000);
        // No sign-in id ends this record, unlike the medsummit vote.
        assertTrue(server.getVotes().get(0), server.getVotes().get(0).endsWith(",102;1;2"));

        clickRow(a, "MedTech Devices");
        waitFor(a, "A1: MedTech Devices");
        RatingBar other = a.findViewById(R.id.new_stand_description_vote);
        // Polled because the other stand's bar is set after its load: disabled, display-only and
        // at zero, so one accepted vote closes voting for the whole exhibition.
        Screens.idleUntil(() -> !other.isEnabled() && other.isIndicator() && other.getRating() == 0f, 5_000);
    }

    /** One star on the stand, confirmed in QuestionDialog; waits for the toast the answer gives. */
    private static void vote(Activity a, RatingBar stars, int toast) throws Exception {
        confirmVote(a, stars);
        // The toast id tells success from failure; the wait runs up to 20 seconds.
        Screens.idleUntil(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 20_000);
    }

    /** One star on the stand, confirmed in QuestionDialog. */
    private static void confirmVote(Activity a, RatingBar stars) throws Exception {
        // Reset first so a toast from an earlier vote cannot satisfy the caller's wait.
        ShadowToast.reset();
        // fromUser true, as in the sign-in test.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 1f, true);
        // QuestionDialog is an Activity, so its Intent is launched like any screen.
        Activity question = Screens.launch(Screens.nextStarted(a, 5_000));
        assertEquals(QuestionDialog.class, question.getClass());
        // Taps the dialog's vote button by its text.
        Screens.tap(question, a.getString(R.string.stand_description_vote));
    }

    @Test
    public void scanMenuItemPutsTheScannedStandIntoThePlanner() throws Exception {
        Activity a = openTab(ExhibitionSherlockFragmentActivity.class);
        waitFor(a, "Industry Exhibition");
        // A stand code of this congress adds stand 2, which BarcodeResultView shows as PharmaCo.
        assertEquals(a.getString(R.string.barcode_added), scan(a, "<congressId>101</congressId><standId>2</standId>"));
        // The same code with a line break between the tags is read as the same stand and reported
        // as already added.
        assertEquals(a.getString(R.string.barcode_already_added), scan(a, "<congressId>101</congressId>\n<standId>2</standId>"));
        // Text that is not a stand code gives the unsupported toast; no result screen is opened.
        assertEquals(a.getString(R.string.qr_unsupported), scan(a, "https://www.medtech.example/"));
        Activity stands = Screens.launch(new Intent(a, ExhibitionSherlockFragmentActivity.class));
        waitFor(stands, "PharmaCo");
        // A new stands screen shows the scanned stand checked, so the scan went into the stored
        // planner.
        assertTrue(viewNear(root(stands), "PharmaCo", CheckBox.class).isChecked());
    }

    /** Picks the menu's scan item and answers the scanner it started (request 112) with text; a stand code opens BarcodeResultView, whose Add is tapped. */
    private static String scan(Activity a, String text) throws Exception {
        // Reset so the returned toast is only the one this scan produced.
        ShadowToast.reset();
        Screens.menu(a, R.id.menuScan);
        ShadowActivity.IntentForResult scanner = shadowOf(a).getNextStartedActivityForResult();
        // The scanner must be started for result with request 112 and be the scanner library's
        // CaptureActivity.
        assertEquals(112, scanner.requestCode);
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Delivers the scan as the scanner returns it, with its text and format in the SCAN_RESULT
        // extras.
        shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        // Drains every Intent started for result until the one with request 113, the code
        // BarcodeResultView is expected under; null when the scan started none.
        do started = shadowOf(a).getNextStartedActivityForResult(); while (started != null && started.requestCode != 113);
        if (started != null) {
            Activity result = Screens.launch(started.intent);
            assertEquals(BarcodeResultView.class, result.getClass());
            waitFor(result, result.getString(R.string.barcode_add));
            // Waits until the result screen has loaded and shows the stand's company.
            Screens.idleUntil(() -> Screens.texts(root(result)).toString().contains("PharmaCo"), 10_000);
            Screens.tap(result, result.getString(R.string.barcode_add));
            // Passes BarcodeResultView's result code and Intent back to the stands screen as the
            // system would when it finishes; the toast read below comes from that handling.
            shadowOf(a).receiveResult(started.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        }
        // Null when no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void floorPlansZoomShowStandsAndATappedStandOpens() throws Exception {
        Activity a = openTab(FloorplansGalleryBrowserActivity.class);
        // The plan view is found by its tag "View0".
        PhotoView plan = root(a).findViewWithTag("View0");
        // The pixel below is read only once the plan's bitmap is in place.
        waitForPlan(plan);
        // The pixel at 470, 100 of the plan is the point later tapped as stand A1, so it lies
        // where that stand is marked.
        int plain = ((BitmapDrawable) plan.getDrawable()).getBitmap().getPixel(470, 100);

        // "Show stands" marks the stands on the plan.
        SwitchCompat stands = root(a).findViewById(R.id.switchForActionBar);
        // The switch in the action bar must be shown on this screen.
        assertEquals(View.VISIBLE, stands.getVisibility());
        stands.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With stands shown, that pixel's colour changes.
        assertTrue(((BitmapDrawable) plan.getDrawable()).getBitmap().getPixel(470, 100) != plain);
        stands.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turned off, the plan returns to the same colour at that pixel.
        assertEquals(plain, ((BitmapDrawable) plan.getDrawable()).getBitmap().getPixel(470, 100));
        // Turned on again and left on for the rest of the test.
        stands.performClick();

        // A double tap zooms in (once the reloads the switch started have shown their bitmaps).
        settle(plan);
        // Read only after settle, since a bitmap arriving later could replace the matrix.
        float before = scaleOf(plan);
        // A double tap on the point 100, 500 of the plan zooms in, so the x scale grows.
        tapImage(plan, 100, 500, true);
        assertTrue(scaleOf(plan) > before);
        tapImage(plan, 100, 500, true);
        // Two more double taps walk the rest of the library's zoom steps; tapImage reads the
        // current matrix each time, so the later tap still lands on A1 at whatever scale results.
        tapImage(plan, 100, 500, true);

        // A tap on stand A1 lists it; picking it shows the stand.
        tapImage(plan, 470, 100, false);
        // The stands dialog is tagged FloorplansStands; tapImage has already idled long enough for
        // it to be shown.
        View list = dialogRoot(a, "FloorplansStands");
        clickRow(list, "A1: MedTech Devices");
        // dialogRoot is called afresh on each poll because the StandDescription dialog may not
        // exist yet.
        Screens.idleUntil(() -> dialogRoot(a, "StandDescription") != null
                && Screens.find(dialogRoot(a, "StandDescription"), "A1: MedTech Devices") != null, 20_000);

        // Restored from its saved state after the system ended the app, the screen shows its plans again.
        Bundle state = new Bundle();
        // One Activity is set up and its state saved into the Bundle.
        Robolectric.buildActivity(FloorplansGalleryBrowserActivity.class, a.getIntent()).setup().saveInstanceState(state);
        // A second instance is created from that Bundle, as after the system ended the process.
        Activity restored = Robolectric.buildActivity(FloorplansGalleryBrowserActivity.class, a.getIntent()).setup(state).get();
        // The restored screen builds its plan views after setup, so their appearance is polled.
        Screens.idleUntil(() -> root(restored).findViewWithTag("View0") != null, 10_000);
        waitForPlan(root(restored).findViewWithTag("View0"));
    }

    @Test
    public void floorPlanGalleryPicksAPlanAndOpensATappedStand() throws Exception {
        Activity a = openTab(FloorplansGallerySherlockActivity.class);
        waitFor(a, "Ground floor");
        // This screen shows one plan at a time in an ImageView.
        ImageView plan = a.findViewById(R.id.floorplans_wv);
        waitForPlan(plan);
        Spinner plans = a.findViewById(R.id.floorplans_gallery);
        // Selects the second plan; its name appearing shows the switch took place.
        plans.setSelection(1);
        Screens.idleUntil(() -> Screens.find(root(a), "First floor") != null, 5_000);
        // The point 450, 340 of the first-floor plan is where stand B2 is expected.
        tapImage(plan, 450, 340, false);
        System.out.println("GALLERY " + plan.getWidth() + "x" + plan.getHeight() + " " + plan.getImageMatrix() + " " + ((FragmentActivity) a).getSupportFragmentManager().getFragments());
        // Not waited for, because tapImage already idled for half a second after the tap.
        clickRow(dialogRoot(a, "FloorplansStands"), "B2: Medical Books");
        Screens.idleUntil(() -> dialogRoot(a, "StandDescription") != null
                && Screens.find(dialogRoot(a, "StandDescription"), "B2: Medical Books") != null, 20_000);
    }

    @Test
    public void venueShowsItsPlaceMapLinkAndFloorPlans() throws Exception {
        Activity a = openTab(VenueSherlockFragmentActivity.class);
        waitFor(a, "Warsaw, Expo Hall");
        Screens.tap(a, a.getString(R.string.venue_info_maps_button));
        // The map button opens a map link built from the venue's latitude and longitude.
        assertEquals("https://www.openstreetmap.org/?mlat=52.2297&mlon=21.0122", shadowOf(a).getNextStartedActivity().getDataString());
        Screens.tap(a, a.getString(R.string.main_app_tabs_view_button_floorplans));
        waitFor(a, "Ground floor");
        // The floor plans reached from the venue use the same view as the gallery screen.
        waitForPlan(a.findViewById(R.id.floorplans_wv));
    }

    @Test
    public void hotelsListEachHotelWithLinkAndMap() throws Exception {
        Activity a = openTab(HotelsFragmentActivity.class);
        waitFor(a, "Park Residence");
        // The row view is kept so the ids below are looked up in this hotel's row only, since
        // every row uses the same ids.
        View cityInn = rowOf(a, "City Inn");
        cityInn.findViewById(R.id.venu_extra_info_link).performClick();
        // Idles so the click's started Activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.cityinn.example", shadowOf(a).getNextStartedActivity().getDataString());
        cityInn.findViewById(R.id.venu_extra_info_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map link carries the hotel's own coordinates.
        assertEquals("https://www.openstreetmap.org/?mlat=52.225&mlon=21.020", shadowOf(a).getNextStartedActivity().getDataString());
        // Park Residence's row hides its map button fully (GONE).
        assertEquals(View.GONE, rowOf(a, "Park Residence").findViewById(R.id.venu_extra_info_map).getVisibility());
    }

    @Test
    public void infoListsTypesAndOpensTheirEntries() throws Exception {
        Activity a = openTab(InfoFragmentActivity.class);
        // Each info type is a list row; a click opens its entries.
        clickRow(a, "Transport");
        waitFor(a, "Airport");
        // Back returns to the types list before the next type is opened.
        back(a);
        clickRow(a, "General information");
        waitFor(a, "Wi-Fi");
        // Only the entries of the type last opened are shown, not those of Transport.
        assertTrue(Screens.find(root(a), "Registration") != null && Screens.find(root(a), "Airport") == null);
    }

    @Test
    public void sponsorsGroupedByLevelOpenWithContactAndLink() throws Exception {
        Activity a = openTab(SponsorsSherlockFragmentActivity.class);
        waitFor(a, "Supporters");
        List<String> shown = Screens.texts(root(a));
        // Screens.texts follows the view tree's order, so each level heading must come before its
        // sponsors.
        assertTrue(shown.toString(), shown.indexOf("Platinum partners") < shown.indexOf("MedTech")
                && shown.indexOf("Gold partners") < shown.indexOf("Gold Insurance") && shown.indexOf("Supporters") < shown.indexOf("City of Warsaw"));
        clickRow(a, "Gold Insurance");
        // The sponsor screen shows the full company name once loaded.
        waitFor(a, "Gold Insurance S.A.");
        String text = String.join("\n", Screens.texts(root(a)));
        // Joined with line breaks so that a failed assertion prints the whole screen.
        assertTrue(text, text.contains("Partnership") && text.contains("Dora Partner") && text.contains("partners@gold.example"));
        a.findViewById(R.id.sponsor_webpage_btn).performClick();
        // The web page button opens the sponsor's site.
        assertEquals("http://www.gold.example", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The list row that shows text. */
    private static View rowOf(Activity a, String text) {
        // Same walk as clickRow: the text must lie inside an AbsListView, and the row itself is
        // returned.
        View row = Screens.find(root(a), text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        return row;
    }

    /** Waits until the view shows a floor plan (the stand-in draws them 800 pixels wide). */
    private static void waitForPlan(ImageView plan) throws InterruptedException {
        // Any other drawable, or a bitmap of another width, keeps the wait going for up to 20
        // seconds.
        Screens.idleUntil(() -> plan.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) plan.getDrawable()).getBitmap().getWidth() == 800, 20_000);
    }

    /** Waits until the view has kept its picture for a second (Picasso delivers on its own threads). */
    private static void settle(ImageView v) throws InterruptedException {
        // One-element arrays give the lambda state it can change, since Java lambdas may only
        // capture effectively final locals.
        Object[] last = {null};
        long[] since = {0};
        Screens.idleUntil(() -> {
            // The drawable is compared by identity, so each newly set picture restarts the
            // one-second count.
            if (v.getDrawable() != last[0]) {
                last[0] = v.getDrawable();
                since[0] = System.currentTimeMillis();
            }
            // If the view has no drawable at the start, last and the drawable are both null and
            // since stays 0, so the wait ends on the first poll.
            return System.currentTimeMillis() - since[0] > 1000;
        }, 20_000);
    }

    /** The window of the dialog fragment shown under tag. */
    private static View dialogRoot(Activity a, String tag) {
        // Looks the fragment up by tag in the support FragmentManager; the Activity must be a
        // FragmentActivity.
        DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the fragment is added and its Dialog created, so callers can poll it.
        return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
    }

    private static float scaleOf(ImageView v) {
        // The matrix's nine values are read row by row; this test uses only the x scale as the
        // zoom.
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** A finger tap (or double tap) on the image point x, y of the view's picture. */
    private static void tapImage(ImageView v, float x, float y, boolean twice) {
        // x, y are picture pixels; the matrix maps drawable units, which differ by the bitmap's density.
        float k = (float) v.getDrawable().getIntrinsicWidth() / ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
        // Example: an 800 pixel bitmap whose drawable reports an intrinsic width of 1600 gives k =
        // 2, so the point 470, 100 becomes 940, 200 in drawable units before the matrix is
        // applied.
        float[] p = {x * k, y * k};
        // The image matrix maps drawable units to view coordinates, where the touch events must
        // land.
        v.getImageMatrix().mapPoints(p);
        // Two taps in a row make a double tap; one makes a single tap.
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            long t = SystemClock.uptimeMillis();
            // The down and up share the down time t, as one gesture's events do.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            // idleFor advances the paused looper's clock, so the gesture detector sees a 30
            // millisecond press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p[0], p[1], 0));
            // 80 milliseconds between taps keeps the second tap inside the double-tap timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        }
        // The longer wait lets a single tap be confirmed, which happens only after the double-tap
        // timeout, and lets any zoom animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the stand search dialog from the stands list, types text into the field and searches. */
    private static void search(Activity stands, int field, String text) throws Exception {
        // The search button starts ExhibitionSearchCategories for result.
        Screens.tap(stands, stands.getString(R.string.exhibition_search_button));
        Intent i = shadowOf(stands).getNextStartedActivityForResult().intent;
        assertEquals(ExhibitionSearchCategories.class.getName(), i.getComponent().getClassName());
        // The dialog is launched from the recorded Intent, since Robolectric does not start it by
        // itself.
        Activity dialog = Screens.launch(i);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.exhibition_search_cat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The search button must close the dialog.
        assertTrue(dialog.isFinishing());
    }
}
