/*
 * Answers true when VenueRepository.hasInfo finds Info entries for the congress in its database.
 * Locking, caching and delivery come from CongressCheckLoader.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.CongressSelection;
import venue.VenueRepository;

/**
 * Loads whether the congress has entries for the Info screen.
 */
public class CongressLoader extends CongressCheckLoader {

	public CongressLoader(Context context, CongressSelection congress) {
		super(context, congress);
	}

	@Override
	boolean check(Context context, int congressId, SQLiteDatabase db) {
		return VenueRepository.hasInfo(context, congressId, db);
	}
}
