/*
 * Checks that a database file opens read-only and that its congress, conference and exhibition
 * tables can be queried. It returns false for a null or empty path or when the context has been
 * collected, and true on success. When SQLite fails, it logs to Crashlytics and throws
 * UpdateException. validate is synchronized, so calls on one instance run one at a time.
 */
package app.congress2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

public class DatabaseValidator {
    private String databasePath;

    private WeakReference<Context> contextRef;

    private DatabaseValidator(Context context, String databasePath) {
        // Held weakly so the validator does not keep the context alive; it is only checked for
        // liveness before validating.
        this.contextRef = new WeakReference<>(context);
        this.databasePath = databasePath;
    }

    public synchronized boolean validate() throws UpdateException {
        if (databasePath == null || databasePath.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("The databasePath is null or empty");
            return false;
        }
        if (contextRef.get() == null) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READONLY);
            // A missing table makes rawQuery throw SQLiteException, which sends control to the
            // catch block.
            db.rawQuery("select * from congress", null);
            db.rawQuery("select * from conference", null);
            db.rawQuery("select * from exhibition", null);
            db.close();
            return true;
        } catch (SQLiteException | NullPointerException e) {
            // when opening failed, db is null and the resulting NullPointerException is reported instead
            try {
                // On this null path the exception is rethrown from the inner catch, so the
                // Crashlytics log and recordException below are skipped.
                if (db.isOpen()) {
                    db.close();
                }
            } catch (NullPointerException pe) {
                throw new UpdateException(pe.getMessage());
            }
            FirebaseCrashlytics.getInstance().log("There was a problem in validate method (databasePath: " + this.databasePath + ")");
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new UpdateException(e.getMessage());
        }
    }

    public static DatabaseValidator create(Context context, String databasePath) {
        return new DatabaseValidator(context, databasePath);
    }
}
