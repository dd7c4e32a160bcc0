/*
 * Answers whether VenueRepository finds venues of type "hotel" for the congress. Locking, caching
 * and delivery come from CongressCheckLoader.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.CongressSelection;
import venue.VenueRepository;

/**
 * Loads whether the congress lists hotels.
 */
public class HotelsLoader extends CongressCheckLoader {

	public HotelsLoader(Context context, CongressSelection congress) {
		super(context, congress);
	}

	@Override
	boolean check(Context context, int congressId, SQLiteDatabase db) {
		return VenueRepository.hasVenueType(context, "hotel", congressId, db);
	}
}
