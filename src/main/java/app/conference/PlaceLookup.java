/*
 * Looks up the name of the place linked to a session by joining the tsession and place tables on
 * place_id, logging the query text first.
 */
package app.conference;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.AppLog;

public class PlaceLookup {
	
	public static String findPlaceName(Context context, int sessionId, SQLiteDatabase db) {
		
		String selectString = "tsession s join place p on (s.place_id = p.id) where s.id = ?";
		String[] selectArguments = {String.valueOf(sessionId )};
		
		AppLog.verbose("CurrentActivityProvider","QUERY = select p.name from " + selectString);
		Cursor cursor = db.rawQuery("select p.name from " + selectString, selectArguments);
		
		// No matching session or place gives null; otherwise the first row's name is returned.
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		String name = cursor.getString(0);
		cursor.close();
		
		return name;
		
	}

}
