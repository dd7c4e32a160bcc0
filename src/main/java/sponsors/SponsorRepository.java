/*
 * Every method runs plain rawQuery calls on the given database and closes each cursor before it
 * returns, and none of them uses the Context. loadLevels serves both kinds of level: an outer
 * query picks the levels that have sponsors in the congress, and for each of them an inner query
 * reads that level's sponsors. getSponsorInfo builds one sponsor from three queries in turn: the
 * main row with its logo, its extra information entries, and its contact.
 */
package sponsors;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import app.contact.ContactInfo;
import details.ExtraInfo;

/**
 * Reads the sponsors (partners) of a congress from its downloaded database: the sponsor levels
 * with their sponsors, and the details of one sponsor. Primary levels (sponsorlevel.primary_level
 * 1) are listed before the secondary ones.
 */
public class SponsorRepository {

	/** Whether the congress has sponsors. */
	public static boolean hasPartners(Context context, int congressId, SQLiteDatabase db) {
		// count(*) always yields exactly one row, so the result is false only for an empty cursor
		// or a count of 0.
		Cursor c = db.rawQuery("select count(*) from sponsor where congress_id = ?",
				new String[] {String.valueOf(congressId)});
		// try/finally closes the cursor even if reading it throws.
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/** The primary sponsor levels of the congress with their sponsors. */
	public static ArrayList<SponsorGroup> getPrimarySponsors(Context context, int congressId, SQLiteDatabase db) {
		// 1 matches sponsorlevel.primary_level for primary levels; loadLevels passes it to the
		// query as a string argument.
		return loadLevels(db, 1, congressId);
	}

	/** The secondary sponsor levels of the congress with their sponsors. */
	public static ArrayList<SponsorGroup> getSecondarySponsors(Context context, int congressId, SQLiteDatabase db) {
		// 0 selects levels whose primary_level is 0; a level with any other value appears in
		// neither list.
		return loadLevels(db, 0, congressId);
	}

	/** Every sponsor of the database by its id. */
	public static Hashtable<Integer, Sponsor> getSponsorsById(Context context, SQLiteDatabase db) {
		Hashtable<Integer, Sponsor> sponsors = new Hashtable<Integer, Sponsor>();
		// The left outer join keeps sponsors that have no logo, and their image_location column
		// reads as null.
		Cursor c = db.rawQuery("select s.id, s.name, i.image_location from sponsor s"
				+ " left outer join image_data i on (s.logo_id = i.id)", null);
		while (c.moveToNext()) {
			// A duplicate id would overwrite the earlier entry; the same column supplies both the
			// key and the Sponsor's id.
			sponsors.put(c.getInt(0), new Sponsor(c.getInt(0), c.getString(1), c.getString(2)));
		}
		c.close();
		return sponsors;
	}

	/** The details of a sponsor, or null when there is no such sponsor. */
	public static SponsorInfo getSponsorInfo(int id, Context context, SQLiteDatabase db) {
		String[] args = {String.valueOf(id)};
		Cursor c = db.rawQuery("select s.longname, s.description, s.webpage, i.image_location from sponsor s"
				+ " left outer join image_data i on (s.logo_id = i.id) where s.id = ?", args);
		// No row means no such sponsor, and the cursor is closed before the early return.
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		// All four columns are copied out before the cursor is closed and the variable reused for
		// the next query.
		String longName = c.getString(0), description = c.getString(1), webpage = c.getString(2), logo = c.getString(3);
		c.close();

		ArrayList<ExtraInfo> extraInfo = new ArrayList<ExtraInfo>();
		// sponsor_info links the sponsor to info rows, and each info row points to an information
		// row. Ordering by i.id keeps the entries in the order of their link rows.
		c = db.rawQuery("select inf.name, inf.description, inf.link from information inf"
				+ " join info i on (inf.id = i.information_id)"
				+ " where i.id in (select info_id from sponsor_info where sponsor_id = ?) order by i.id", args);
		while (c.moveToNext()) {
			extraInfo.add(new ExtraInfo(c.getString(0), c.getString(1), c.getString(2)));
		}
		c.close();

		// Stays null when the sponsor's contactinfo_id matches no contactinfo row, which includes
		// a null contactinfo_id, since IN never matches null.
		ContactInfo contact = null;
		c = db.rawQuery("select name, familyname, email, phone, link from contactinfo"
				+ " where id in (select contactinfo_id from sponsor where id = ?)", args);
		// Only the first matching row is used.
		if (c.moveToFirst()) {
			contact = new ContactInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
		}
		c.close();
		// An empty list becomes null, so callers test for null rather than for emptiness.
		return new SponsorInfo(longName, description, webpage, logo, extraInfo.isEmpty() ? null : extraInfo, contact);
	}

	/** The sponsor as an entry of its level (id and label), or null when there is no such sponsor. */
	public static SponsorItem getSponsorItem(int id, Context context, SQLiteDatabase db) {
		Cursor c = db.rawQuery("select id, label from sponsor where id = ?", new String[] {String.valueOf(id)});
		try {
			// The label returned is the sponsor's own label column.
			return c.moveToFirst() ? new SponsorItem(c.getInt(0), c.getString(1)) : null;
		} finally {
			c.close();
		}
	}

	/** The levels of the given kind that have sponsors in the congress, in level order. */
	private static ArrayList<SponsorGroup> loadLevels(SQLiteDatabase db, int primary, int congressId) {
		ArrayList<SponsorGroup> groups = new ArrayList<SponsorGroup>();
		String congress = String.valueOf(congressId);
		// The subquery drops levels that have no sponsor in this congress. Ordering by sort_index
		// and then id gives a fixed order when indexes tie.
		Cursor c = db.rawQuery("select sl.id, sl.name from sponsorlevel sl where sl.primary_level = ?"
				+ " and sl.id in (select sponsorlevel_id from sponsor where congress_id = ?) order by sl.sort_index, sl.id",
				new String[] {String.valueOf(primary), congress});
		// For each level a second cursor is opened while the outer one is still open, and both run
		// on the same database.
		while (c.moveToNext()) {
			ArrayList<SponsorItem> items = new ArrayList<SponsorItem>();
			// Reads the sponsors of this level in this congress, by sort_index and then by name
			// when indexes tie.
			Cursor ic = db.rawQuery("select id, label from sponsor where sponsorlevel_id = ? and congress_id = ?"
					+ " order by sort_index, name", new String[] {String.valueOf(c.getInt(0)), congress});
			while (ic.moveToNext()) {
				items.add(new SponsorItem(ic.getInt(0), ic.getString(1)));
			}
			ic.close();
			// Groups keep the order of the outer cursor.
			groups.add(new SponsorGroup(c.getString(1), items));
		}
		c.close();
		return groups;
	}
}
