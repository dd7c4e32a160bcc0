package app.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import w6.e_2;

/**
 * Reads decode hints from the extras of an intent.
 */
public final class IntentHints {

    private static final String TAG = "d";

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public static Map<e_2, Object> extractHints(final Intent intent) {

        final Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }

        final Map<e_2, Object> hints = new EnumMap<>(e_2.class);

        for (final e_2 hintType : e_2.values()) {

            // These hint types are never taken from the extras
            if (hintType == e_2.CHARACTER_SET || hintType == e_2.NEED_RESULT_POINT_CALLBACK || hintType == e_2.POSSIBLE_FORMATS) {
                continue;
            }

            final String key = hintType.name();
            if (bundle.containsKey(key)) {
                if (hintType.d().equals(Void.class)) {
                    hints.put(hintType, Boolean.TRUE);
                } else {
                    final Object value = bundle.get(key);
                    if (hintType.d().isInstance(value)) {
                        hints.put(hintType, value);
                    } else {
                        Log.w(TAG, "Ignoring hint " + hintType + " because it is not assignable from " + value);
                    }
                }
            }
        }
        Log.i(TAG, "Hints from the Intent: " + hints);
        return hints;
    }
}
