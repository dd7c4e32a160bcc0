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
}
