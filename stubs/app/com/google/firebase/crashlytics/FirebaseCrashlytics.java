// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs Google
// Play services and Google's servers. Logs, custom keys and recorded exceptions go to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash-report calls of the app, written to the log under the tag "Crashlytics".
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        // Goes to logcat only; Crashlytics keeps such lines and sends them with its next report.
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
