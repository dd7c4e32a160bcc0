/*
 * Thin wrapper over Android's Log: each priority has its own method, verbose also has a short
 * alias, and every message passes through String.valueOf first.
 */
package app.common;

import android.util.Log;

/**
 * The app's logger: every call names a tag and a message and goes to {@link Log} at the priority of
 * the method's name.
 */
public final class AppLog {

	private AppLog() {
	}

	/** Logs a message at VERBOSE priority. */
	public static void verbose(String tag, String message) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.v(tag, String.valueOf(message));
	}

	/** Short form of {@link #verbose(String, String)}. */
	public static void v(String tag, String message) {
		verbose(tag, message);
	}

	/** Logs a message at DEBUG priority. */
	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	/** Logs a message at INFO priority. */
	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	/** Logs a message at WARN priority. */
	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	/** Logs a message at ERROR priority. */
	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
