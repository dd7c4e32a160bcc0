/*
 * Builds the launcher splash activity with Robolectric, takes the intent it starts next, and
 * launches that screen by hand. It then waits until the screen's loading progress bar is no longer
 * visible. The screen's texts and the path of a snapshot are printed for inspection. The only
 * assertion is that the splash handed over to CongressManager. NATIVE graphics mode lets
 * Screens.snap render real pixels.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.SplashScreenView;

/**
 * The start (README): the manifest's launcher with the real C4meApp and the server stand-in; the splash hands over,
 * and the screen reached is printed and drawn to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends StubServerTest {
    @Test
    public void startReachesCongressManager() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        Intent next = Screens.nextStarted(splash, 20_000);
        Activity screen = Screens.launch(next);
        View loading = screen.findViewById(R.id.congresses_loading_progressbar);
        // Gives the congress list up to 20 seconds to load; the progress bar leaving the VISIBLE
        // state marks the end.
        Screens.idleUntil(() -> loading.getVisibility() != View.VISIBLE, 20_000);
        System.out.println("Screen: " + screen.getClass().getName() + "\nTexts: " + Screens.texts(screen.getWindow().getDecorView())
                + "\nPNG: " + Screens.snap(screen, "start"));
        assertEquals(CongressManager.class.getName(), next.getComponent().getClassName());
    }
}
