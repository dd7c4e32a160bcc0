/*
 * Reads one congress's venue data from an open SQLite database through static methods. Each method
 * runs one or more raw queries and closes its cursors before returning. getFloorPlans builds plans
 * in two passes: the map rows first, then one stand query per plan. toFloorPlanList and
 * getRoomPlaces only filter or flatten that result and never touch the database. Info entries go
 * through the shared readExtraInfos join, picked by type name or by type id, while loadVenues,
 * hasInfo and hasVenueType query the same info, infotype and congress_info tables. No method here
 * reads its Context argument.
 */
package venue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the venue part of a congress's downloaded database: the venue, its floor plans with the
 * stands drawn on them, and the venue information grouped by info type (hotels, general
 * information, transport...). infotype.other tells the groups apart: 0 for the entries of the
 * Info tab, 1 for the hotels.
 */
public class VenueRepository {

	/** infotype.other of the info types listed by the Info tab. */
	private static final String INFO_TAB_TYPES = "0";

	/** The venue of the congress, or null when it has none. */
	public static VenueInfo getVenueInfo(Context context, int congressId, SQLiteDatabase db) {
		// When a congress has several venues, only the first row by id is used; the congress id is
		// a bound argument, not part of the SQL text.
		Cursor c = db.rawQuery("select id, name, description, map_url from venue where congress_id = ? order by id",
				new String[] {String.valueOf(congressId)});
		// The finally closes the cursor on both the null return and the normal one.
		try {
			if (!c.moveToFirst())
				return null;
			// Columns are read by position, so this order must match the select list: id, name,
			// description, map_url.
			return new VenueInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
		} finally {
			c.close();
		}
	}

	/**
	 * The image ids of the venue's floor plans as one comma-separated string in plan order, or
	 * null when the venue has no plan image.
	 */
	public static String loadVenueMap(Context context, int venueId, SQLiteDatabase db) {
		// The query itself leaves out maps without an image, so every id in the result names an
		// image.
		Cursor c = db.rawQuery("select image_data_id from map where venue_id = ? and image_data_id is not null"
				+ " order by sort_index, id", new String[] {String.valueOf(venueId)});
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext()) {
			// The comma goes before every id but the first, so ids 12 and 15 give "12,15".
			if (ids.length() > 0)
				ids.append(',');
			ids.append(c.getInt(0));
		}
		c.close();
		// An empty builder means no plan had an image, which callers see as null, never as an
		// empty string.
		return ids.length() > 0 ? ids.toString() : null;
	}

	/** The image ids of a {@link #loadVenueMap} result; empty for null. */
	public static ArrayList<Integer> parseMapIds(Object venueMap) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (venueMap != null) {
			// toString() lets any object holding the joined text be passed. Splitting "12,,15"
			// gives "12", "" and "15"; the blank piece is skipped, leaving 12 and 15. A piece that
			// is not a number makes Integer.valueOf throw NumberFormatException.
			for (String id : venueMap.toString().split(",")) {
				if (id.trim().length() > 0)
					ids.add(Integer.valueOf(id.trim()));
			}
		}
		return ids;
	}

	/** The floor plans of the venue in plan order, each with the stands drawn on it. */
	public static ArrayList<VenueFloorPlan> getFloorPlans(Context context, int venueId, SQLiteDatabase db) {
		ArrayList<VenueFloorPlan> plans = new ArrayList<VenueFloorPlan>();
		// The left outer join keeps plans that have no image_data row; for them image_location
		// comes back null.
		Cursor c = db.rawQuery("select m.id, m.name, i.image_location from map m"
				+ " left outer join image_data i on (m.image_data_id = i.id)"
				+ " where m.venue_id = ? order by m.sort_index, m.id", new String[] {String.valueOf(venueId)});
		while (c.moveToNext()) {
			// Each plan starts with an empty list, and the second loop adds its stands through
			// getStands().
			plans.add(new VenueFloorPlan(c.getInt(0), c.getString(1), c.getString(2), new ArrayList<VenueStand>()));
		}
		// The map cursor is closed before the per-plan queries start, so only one cursor is open
		// at a time.
		c.close();
		for (VenueFloorPlan plan : plans) {
			// One query per plan. A stand belongs to a plan through its region's map_id, and the
			// inner join drops stands whose region is missing.
			Cursor sc = db.rawQuery("select s.id, s.stand_no, s.name, r.coordinates from stand s"
					+ " join region r on (s.region_id = r.id) where r.map_id = ? order by s.stand_no, s.name",
					new String[] {String.valueOf(plan.getMapId())});
			while (sc.moveToNext()) {
				plan.getStands().add(new VenueStand(sc.getInt(0), sc.getString(1), sc.getString(2), sc.getString(3)));
			}
			sc.close();
		}
		return plans;
	}

	/** The plans that have stands on them: the exhibition's floor plans. */
	public static ArrayList<VenueFloorPlan> toFloorPlanList(ArrayList<VenueFloorPlan> plans) {
		// Plans with a null or empty stand list are left out. The kept entries are the same plan
		// objects, in input order; a null input gives an empty list.
		ArrayList<VenueFloorPlan> result = new ArrayList<VenueFloorPlan>();
		if (plans != null) {
			for (VenueFloorPlan plan : plans) {
				if (plan.getStands() != null && plan.getStands().size() > 0)
					result.add(plan);
			}
		}
		return result;
	}

	/** All the stands placed on the plans. */
	public static ArrayList<VenueStand> getRoomPlaces(ArrayList<VenueFloorPlan> plans) {
		// Stands come in plan order, then in each plan's own order. A null plans list gives an
		// empty list, never null.
		ArrayList<VenueStand> places = new ArrayList<VenueStand>();
		if (plans != null) {
			for (VenueFloorPlan plan : plans) {
				if (plan.getStands() != null)
					places.addAll(plan.getStands());
			}
		}
		return places;
	}

	/** The congress's entries of the info types with the given type name (e.g. "hotel"). */
	public static ArrayList<VenueExtraInfo> getVenueExtraInfos(Context context, String type, int congressId,
			SQLiteDatabase db) {
		// The type name fills the condition's placeholder and the congress id fills the second
		// one, the order readExtraInfos expects.
		return readExtraInfos(db, "it.type = ?", new String[] {type, String.valueOf(congressId)});
	}

	/** The congress's entries of one info type. */
	public static ArrayList<VenueExtraInfo> getExtraInfo(Context context, int infoTypeId, int congressId,
			SQLiteDatabase db) {
		// The info type id is passed as text so it can bind to the same placeholder slot as the
		// type name.
		return readExtraInfos(db, "it.id = ?", new String[] {String.valueOf(infoTypeId), String.valueOf(congressId)});
	}

	/** The info types the Info tab lists for the congress, as id and name. */
	public static ArrayList<VenueInfo> loadVenues(Context context, int congressId, SQLiteDatabase db) {
		ArrayList<VenueInfo> types = new ArrayList<VenueInfo>();
		// distinct is needed because the joins give one row per info entry; a type with three
		// entries for the congress would otherwise be listed three times. Only id and name are
		// filled in, and the other two VenueInfo fields are null.
		Cursor c = db.rawQuery("select distinct it.id, it.description from infotype it"
				+ " join info i on (i.infotype_id = it.id) join congress_info ci on (ci.info_id = i.id)"
				+ " where it.other = ? and ci.congress_id = ? order by it.id",
				new String[] {INFO_TAB_TYPES, String.valueOf(congressId)});
		while (c.moveToNext()) {
			types.add(new VenueInfo(c.getInt(0), c.getString(1), null, null));
		}
		c.close();
		return types;
	}

	/** Whether the congress's venue has floor plans. */
	public static boolean hasFloorplans(Context context, int congressId, SQLiteDatabase db) {
		// The join ties each map to its venue's congress_id, so maps of other congresses don't
		// count. Maps without an image count here, unlike in loadVenueMap.
		return count(db, "select count(*) from map m join venue v on (m.venue_id = v.id) where v.congress_id = ?",
				new String[] {String.valueOf(congressId)}) > 0;
	}

	/** Whether the Info tab has something to list for the congress. */
	public static boolean hasInfo(Context context, int congressId, SQLiteDatabase db) {
		// Same joins and filter as loadVenues, so this is true exactly when loadVenues would
		// return at least one type.
		return count(db, "select count(*) from infotype it join info i on (i.infotype_id = it.id)"
				+ " join congress_info ci on (ci.info_id = i.id) where it.other = ? and ci.congress_id = ?",
				new String[] {INFO_TAB_TYPES, String.valueOf(congressId)}) > 0;
	}

	/** Whether the congress has entries of the info types with the given type name. */
	public static boolean hasVenueType(Context context, String type, int congressId, SQLiteDatabase db) {
		return count(db, "select count(*) from infotype it join info i on (i.infotype_id = it.id)"
				+ " join congress_info ci on (ci.info_id = i.id) where it.type = ? and ci.congress_id = ?",
				new String[] {type, String.valueOf(congressId)}) > 0;
	}

	/**
	 * The entries of the info types matching the condition on "it" (its value first in args,
	 * then the congress id), in entry order.
	 */
	private static ArrayList<VenueExtraInfo> readExtraInfos(SQLiteDatabase db, String typeCondition, String[] args) {
		ArrayList<VenueExtraInfo> entries = new ArrayList<VenueExtraInfo>();
		// typeCondition is pasted into the SQL text ahead of the congress filter. Its single
		// placeholder therefore comes first, and args must list its value before the congress id.
		Cursor c = db.rawQuery("select inf.name, inf.description, inf.link, inf.map_url from information inf"
				+ " join info i on (i.information_id = inf.id) join infotype it on (i.infotype_id = it.id)"
				+ " join congress_info ci on (ci.info_id = i.id)"
				+ " where " + typeCondition + " and ci.congress_id = ? order by i.id", args);
		while (c.moveToNext()) {
			entries.add(new VenueExtraInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		}
		c.close();
		return entries;
	}

	private static int count(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			// An empty result gives 0 instead of failing on getInt.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
