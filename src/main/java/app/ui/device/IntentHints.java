/*
 * Builds barcode decode hints from an intent's extras. Each hint type's enum name is used as the
 * extras key. The result is null when the intent has no extras, and it may be an empty map when
 * none of the keys match.
 */
package app.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.zxing.DecodeHintType;

/**
 * Reads decode hints from the extras of an intent.
 */
public final class IntentHints {

    private static final String TAG = "d";

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public static Map<DecodeHintType, Object> extractHints(final Intent intent) {

        final Bundle bundle = intent.getExtras();
        // Returning null here, instead of an empty map, is how callers can tell that the intent
        // carried no extras.
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }

        // An EnumMap keeps the hints in the declaration order of DecodeHintType.
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

        for (final DecodeHintType hintType : DecodeHintType.values()) {

            // These hint types are never taken from the extras
            if (hintType == DecodeHintType.CHARACTER_SET || hintType == DecodeHintType.NEED_RESULT_POINT_CALLBACK || hintType == DecodeHintType.POSSIBLE_FORMATS) {
                continue;
            }

            final String key = hintType.name();
            if (bundle.containsKey(key)) {
                // Hints whose value type is Void are flags. Having the key present is enough, and
                // whatever value it holds is ignored.
                if (hintType.getValueType().equals(Void.class)) {
                    hints.put(hintType, Boolean.TRUE);
                } else {
                    final Object value = bundle.get(key);
                    // A value of the wrong type is logged and left out instead of failing the
                    // whole extraction.
                    if (hintType.getValueType().isInstance(value)) {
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
