/*
 * Wraps one SQLite connection per handle to a downloaded congress database. Each factory call
 * makes a new handle. The connection opens lazily on open() or any of its aliases and is reused
 * until close() or an alias drops it. Both methods are synchronized, so a handle's connection is
 * opened and closed by one thread at a time.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One downloaded congress database, the file {@code databases/<name>} of the app, opened read-write.
 * Callers take the congress's lock from LockRegistry around the use. Two access styles are in use:
 * {@link #open(Context, String)} with {@link #getDatabase()} and {@link #close()}, and
 * {@link #getInstance(Context, String)} with {@link #openDatabase()} and {@link #release()}.
 */
public class AppDatabase {

	private final Context context;
	private final String name;
	/**
	 * Null until the first open and again after close. open() also replaces it if it was closed
	 * elsewhere.
	 */
	private SQLiteDatabase database;

	private AppDatabase(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	/** A handle on the database {@code name}; the file is opened on the first use. */
	public static AppDatabase getInstance(Context context, String name) {
		// Uses the given context only when it has no application context, so a handle does not
		// keep an activity alive.
		return new AppDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context, name);
	}

	/** A handle on the database {@code name}, already opened. */
	public static AppDatabase open(Context context, String name) {
		AppDatabase appDatabase = getInstance(context, name);
		appDatabase.open();
		return appDatabase;
	}

	/** Deletes the database file {@code name} (and its journal); true when it was deleted. */
	public static boolean deleteDatabase(Context context, String name) {
		// Delegates to Context.deleteDatabase, which resolves the bare name in the app's database
		// directory.
		return context.deleteDatabase(name);
	}

	/** Opens the file read-write unless it is open already, and returns the connection. */
	public synchronized SQLiteDatabase open() {
		if (database == null || !database.isOpen()) {
			// Opens an existing file only and never creates one, so a congress that has not been
			// downloaded makes this throw.
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		}
		return database;
	}

	/** Same as {@link #open()}. */
	public SQLiteDatabase openDatabase() {
		return open();
	}

	/** The open connection (opened now if needed). */
	public SQLiteDatabase getDatabase() {
		return open();
	}

	/** Same as {@link #open()}. */
	public SQLiteDatabase getReadableDatabase() {
		return open();
	}

	/** Same as {@link #open()}. */
	public SQLiteDatabase getWritableDatabase() {
		return open();
	}

	/** Closes the connection if it is open. */
	public synchronized void close() {
		if (database != null) {
			database.close();
			// Cleared so that a later open() makes a new connection instead of reusing a closed
			// one.
			database = null;
		}
	}

	/** Same as {@link #close()}. */
	public void release() {
		close();
	}

	/** Same as {@link #close()}. */
	public void closeDatabase() {
		close();
	}
}
