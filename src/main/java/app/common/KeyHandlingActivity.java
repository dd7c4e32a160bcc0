/*
 * Activity base that consumes the hardware menu key on both press and release, so it never reaches
 * the framework's menu handling.
 */
package app.common;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of screens without an options menu: the hardware menu key is consumed here, so pressing
 * it opens nothing.
 */
public class KeyHandlingActivity extends AppCompatActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the event as handled, so super does not open the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The release is consumed too; handling only the press would still let the key-up reach
        // the framework.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
