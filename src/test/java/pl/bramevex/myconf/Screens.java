package pl.bramevex.myconf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import pl.bramevex.myconf.activities.SplashScreenView;

/** Test helpers: run the main looper, follow started activities, read and draw what a screen shows. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper, its clock moving with real time (background tasks run on real threads), until cond holds. */
    static void idleUntil(BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one and returns that Intent. */
    static Intent nextStarted(Activity from, long millis) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Launches the activity an Intent names, as the system would. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The visible TextView under root that shows text, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the view that shows text, or its nearest clickable parent, as a finger would. */
    static void tap(Activity a, String text) throws InterruptedException {
        idleUntil(() -> find(a.getWindow().getDecorView(), text) != null, 20_000);
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's start with nothing stored, then on the congress list the "Now" filter and a tap on the named congress:
     * it downloads and hands over to its home. Returns the home screen's Intent.
     */
    static Intent downloadCongress(String name) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Activity manager = launch(nextStarted(splash, 20_000));
        tap(manager, "Now");
        tap(manager, name);
        return openedHome(manager);
    }

    /** The home Intent that a download from the list hands over to. */
    static Intent openedHome(Activity manager) throws InterruptedException {
        Intent last = nextStarted(manager, 60_000);
        // a congress whose stats setting is on shows StatsInfoDialog right after its home: take the home
        Intent home = shadowOf(manager).getNextStartedActivity();
        return home != null ? home : last;
    }

    /** Picks a shown options-menu item as the action bar would: the item's own listener first, else the activity's handler. */
    static void menu(Activity a, int id) {
        MenuBuilder m = new MenuBuilder(a);
        m.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        assertTrue(m.findItem(id).isVisible());
        assertTrue(m.performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every visible TextView under root. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Draws the activity's window to target/screenshots/NAME.png. */
    static File snap(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
