/*
 * Subclasses supply check(). loadInBackground takes the read lock registered under the congress's
 * name, opens its AppDatabase, runs check with the congress's local id, and closes the database
 * before releasing the lock. The answer is cached in result, so a restarted loader delivers it
 * without querying again; onReset clears the cache.
 */
package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.congress2.LockRegistry;
import app.prefs.CongressSelection;
import database.AppDatabase;

/**
 * Base of the loaders that answer one yes/no question about the content of a congress's
 * downloaded database, asked in the background under the congress's read lock.
 */
abstract class CongressCheckLoader extends AsyncTaskLoader<Boolean> {
	private final CongressSelection congress;
	private Boolean result;

	CongressCheckLoader(Context context, CongressSelection congress) {
		super(context);
		this.congress = congress;
	}

	/** The answer, read from the open database; congressId is the congress id of its rows. */
	abstract boolean check(Context context, int congressId, SQLiteDatabase db);

	@Override
	public Boolean loadInBackground() {
		String name = congress.getCongress().getName();
		// A read lock lets several checks run together while holding off any holder of the write
		// lock for the same name.
		ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(name).readLock();
		lock.lock();
		try {
			AppDatabase db = AppDatabase.getInstance(getContext(), name);
			try {
				return check(getContext(), congress.getCongress().getLocalId(), db.getDatabase());
			} finally {
				db.close();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void deliverResult(Boolean data) {
		result = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// A cached answer is delivered again at once; only a first start runs the query.
		if (result != null)
			deliverResult(result);
		else
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		result = null;
	}
}
