/*
 * Runs the exhibition and stand queries against a congress database. Most methods take a
 * connection the caller has already opened, and every method closes the cursors it opens.
 * isVotingOpen instead opens its own connection under the read lock, and readStrings serves the
 * three stand lists.
 */
package exhibition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.congress2.LockRegistry;
import app.prefs.CongressSelection;
import app.session.StandDatabase;
import database.AppDatabase;

/**
 * Reads the exhibitions of a congress from its downloaded database: the exhibition descriptions
 * and images, the stand names and numbers offered by the stand search, and the checks of the
 * Exhibition tab and of stand voting.
 */
public class ExhibitionQueries {

	/** Whether the congress has at least one exhibition. */
	public static boolean hasExhibitions(Context context, int congressId, SQLiteDatabase db) {
		Cursor c = db.rawQuery("select count(*) from exhibition where congress_id = ?",
				new String[] {String.valueOf(congressId)});
		try {
			// count(*) always returns one row, so the result depends on the count being above
			// zero.
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The exhibitions of the congress with their long name, description and images, ordered by
	 * name.
	 */
	public static ArrayList<ExhibitionInfo> loadExhibitions(Context context, int congressId, SQLiteDatabase db) {
		ArrayList<ExhibitionInfo> result = new ArrayList<ExhibitionInfo>();
		// The left join keeps exhibitions that have no description row, with a null name and
		// description. SQLite sorts those nulls first.
		Cursor c = db.rawQuery("select e.id, ce.longname, ce.description from exhibition e"
				+ " left outer join cedescription ce on (e.cedescription_id = ce.id)"
				+ " where e.congress_id = ? order by ce.longname",
				new String[] {String.valueOf(congressId)});
		while (c.moveToNext()) {
			result.add(new ExhibitionInfo(c.getInt(0), c.getString(1), c.getString(2),
					new ArrayList<ExhibitionImage>()));
		}
		c.close();
		// After the first cursor is closed, images are fetched with one query per exhibition,
		// filling each exhibition's list in place.
		for (ExhibitionInfo exhibition : result) {
			Cursor ic = db.rawQuery("select i.image_location from exhibition_image ei"
					+ " join image_data i on (ei.image_data_id = i.id) where ei.exhibition_id = ?",
					new String[] {String.valueOf(exhibition.getId())});
			while (ic.moveToNext()) {
				exhibition.getImages().add(new ExhibitionImage(ic.getString(0)));
			}
			ic.close();
		}
		return result;
	}

	/**
	 * Whether voting for stands is open in the exhibition: opens the congress database under its
	 * read lock and reads the exhibition's vote setting.
	 */
	public static boolean isVotingOpen(Integer exhibitionId, CongressSelection congress, Context context) {
		String name = congress.getCongress().getName();
		ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(name).readLock();
		lock.lock();
		try {
			// The connection is closed in the inner finally, before the outer finally releases the
			// read lock, so it is always used while the lock is held.
			AppDatabase db = AppDatabase.getInstance(context, name);
			try {
				// The boxed exhibition id is passed to StandDatabase as it is.
				return StandDatabase.hasVoteAllowed(exhibitionId, context, db.getDatabase());
			} finally {
				db.close();
			}
		} finally {
			lock.unlock();
		}
	}

	/** The distinct stand names, in alphabetical order. */
	public static ArrayList<String> getStandNames(Context context, SQLiteDatabase db) {
		return readStrings(db, "select distinct name from stand where name is not null"
				+ " order by name collate nocase");
	}

	/** The distinct stand numbers, in alphabetical order. */
	public static ArrayList<String> getStandNumbers(Context context, SQLiteDatabase db) {
		return readStrings(db, "select distinct stand_no from stand where stand_no is not null"
				+ " order by stand_no collate nocase");
	}

	/** The distinct names of the companies (institutions) presenting at stands. */
	public static ArrayList<String> getCategories(Context context, SQLiteDatabase db) {
		// Joined through institution, so a stand with no institution adds no name.
		return readStrings(db, "select distinct inst.longname from stand s"
				+ " join institution inst on (s.institution_id = inst.id)"
				+ " where inst.longname is not null order by inst.longname collate nocase");
	}

	/** The exhibition a stand belongs to, or 0 when it belongs to none. */
	public static int getStandExhibition(int standId, SQLiteDatabase db) {
		Cursor c = db.rawQuery("select exhibition_id from exhibition_stand where stand_id = ?",
				new String[] {String.valueOf(standId)});
		try {
			// Only the first matching row is read, so a stand in several exhibitions gives
			// whichever row the database returns first.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** The first column of every row of the query. */
	private static ArrayList<String> readStrings(SQLiteDatabase db, String sql) {
		ArrayList<String> result = new ArrayList<String>();
		// Passes no selection arguments, because every SQL string sent here is fixed within this
		// class.
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}
}
