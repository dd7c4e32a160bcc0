/*
 * Answers whether StandDatabase.loadStands returns at least one stand for the congress, inside
 * CongressCheckLoader's locked background load.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.prefs.CongressSelection;
import app.session.Stand;
import app.session.StandDatabase;

/**
 * Loads whether the congress's exhibitions have stands, which decides whether the Exhibition
 * screen shows its stands list.
 */
public class ExhibitionLoader extends CongressCheckLoader {

	public ExhibitionLoader(Context context, CongressSelection congress) {
		super(context, congress);
	}

	@Override
	boolean check(Context context, int congressId, SQLiteDatabase db) {
		ArrayList<Stand> stands = StandDatabase.loadStands(context, congressId, db);
		// A null list is treated like an empty one, so both give false.
		return stands != null && !stands.isEmpty();
	}
}
