/*
 * Reads stands and exhibitions from a caller-supplied SQLite database through parameterized raw
 * queries and turns the rows into Stand, Exhibition and StandDetails objects. loadStandDetails
 * runs six queries for one stand id. The two exhibition loaders fetch a congress's exhibitions
 * first, then run one stand query per exhibition and mark stands as planned from the user's
 * preference set. loadStands gets the same flag from a planner_stand join instead. The database
 * itself is never closed here.
 */
package app.session;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import app.common.AppLog;
import app.planner.PlannerActivityProvider;
import app.contact.ContactInfo;
import details.ExtraInfo;

public class StandDatabase {
	/**
	 * Each query below binds the same stand id. Sections with no rows are left null rather than
	 * empty. Only a missing stand row makes the whole result null, and that check comes last, so
	 * the earlier queries still run for an unknown id.
	 */
	public static StandDetails loadStandDetails(int id, Context cxt, SQLiteDatabase db) {
		StandDetails result = null;
		String[] params  = {String.valueOf(id)};
		String localTag = "StandActivityProvider";
		Cursor c = null;
		
		String whereSubquery2;
		String whatContent;
		
		//------- informations object
		ArrayList<ExtraInfo> infosArrayList = new ArrayList<ExtraInfo>();
		ArrayList<Person> personsArrayList = new ArrayList<Person>();
		
		// Follows stand_info to info to information, so each row gives the name, description and
		// link at indexes 0, 1 and 2.
		String query1 = "SELECT inf.name, inf.description, inf.link from information inf join info i on (inf.id = i.information_id) where i.id in (select info_id from stand_info where stand_id = ?)";
		
		AppLog.verbose(localTag, "QUERY 1 = " + query1);
		
		//log details:
		/*
		 * SELECT inf.name, inf.description, inf.link from information inf
		 * join info i on (inf.id = i.information_id)
		 * 
		 * where i.id in (
		 * 		select info_id from stand_info where stand_id = ?
		 * ) 
		 */
		
		c = db.rawQuery(query1, params);
		// No rows gives a null list, not an empty one, and StandDetails keeps that null.
		if (c.getCount() == 0) {
			infosArrayList = null;
		} else {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				infosArrayList.add(new ExtraInfo(c.getString(0), c.getString(1), c.getString(2)));
				// moveToNext returns false past the last row, and this break ends the loop there.
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		// The cursor variable is reused for the next query, so the old cursor has to be closed
		// before it is replaced.
		c.close();
		
		//-------- persons object
		
		String query2 = "SELECT c.name, c.familyname from contactinfo c join person p on (p.contactinfo_id = c.id) where p.id in (select person_id from stand_person where stand_id  =  ?)";
		
		AppLog.verbose(localTag, "QUERY 2 = " + query2);
		
		/*
		 * SELECT c.name, c.familyname from contactinfo c
		 * join person p on (p.contactinfo_id = c.id)
		 * 
		 * where p.id in (
		 * 		select person_id from stand_person where stand_id  =  ?
		 * )
		 */
		c = db.rawQuery(query2, params);
		if (c.getCount() == 0) {
			personsArrayList = null;
		} else {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				
				// Uses the two-argument constructor, so these persons keep id zero.
				personsArrayList.add(new Person(c.getString(0), c.getString(1)));
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		c.close();
		
		
		//contact object
		
		String attributeAsker1 = "contactinfo";
		String target1 = "stand";
		
		whatContent = "name, familyname, email, phone, link";
		whereSubquery2 = "select " + attributeAsker1 + "_id from " + target1 + " where id = ?";
		String query3 = "select " + whatContent + " from " + attributeAsker1 + " where id in (" + whereSubquery2 + ")";
		
		ContactInfo contactLocal = null;
		
		AppLog.verbose(localTag, "QUERY 3 = " + query3);
		/*
		 * select name, familyname, email, phone, link from contactinfo where id in (
		 * 		select contactinfo_id from stand where id = ?
		 * )
		 */
		c = db.rawQuery(query3, params);
		if (c.getCount() == 0) {
			contactLocal = null;
		} else {
			c.moveToFirst();
			// Only the first row is read, and its five columns go to ContactInfo in select order.
			contactLocal = new ContactInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
		}
		
		c.close();
		
		//location and region object
		
		String mapImage = null, coordinates = null;
		
		// query3 is reused from here on. This query follows the stand's region to its map and that
		// map's image.
		query3 = "select r.coordinates, i.image_location from region r " +
		"join map m on (r.map_id = m.id) " +
		"join image_data i on (m.image_data_id = i.id) " +
		"where r.id in (select region_id from stand where id = ?)";
		
		AppLog.verbose(localTag, "QUERY 4 = " + query3);
		
		c = db.rawQuery(query3, params);
		if (c.getCount() == 0) {
			// Both stay null when there is no region, and StandDetails then has no hit area.
			coordinates = mapImage = null;
		} else {
			c.moveToFirst();
			 coordinates = c.getString(0);
			 mapImage = c.getString(1);
		}
		
		c.close();
				
		//Logo Object
		
		String logoImage = null;
		
		query3 = "select image_location from image_data where id in (select logo_id from stand where id = ?)";
		
		AppLog.verbose(localTag, "QUERY 5 = " + query3);
		
		c = db.rawQuery(query3, params);
		if (c.getCount() == 0) {
			logoImage = null;
		} else {
			c.moveToFirst();
			logoImage = c.getString(0);
		}
		
		c.close();
		
		//abstract object
		String abstractTxt = null, name = null, standNo=null;
		
		// The id column sits at index 2, so stand_no is read from index 3.
		query3 = "select name, abstract, id, stand_no from stand where id = ?";
		
		AppLog.verbose(localTag, "QUERY 4 = " + query3);
		
		c = db.rawQuery(query3, params);
		// With no stand row, the cursor is closed and null is returned, dropping everything loaded
		// above.
		if (c.getCount() == 0) {
			c.close();
			return null;
		} else {
			c.moveToFirst();
			name = c.getString(0);
			abstractTxt = c.getString(1);
			standNo = c.getString(3);
		}
		
		c.close();
		
		//create and populate stand details object
		result = new StandDetails(logoImage, name, abstractTxt, infosArrayList, personsArrayList, contactLocal, mapImage, coordinates, standNo); 
		
		return result;
	}
	
	
	
	/**
	 * Obtain standlist for search and exhibitions.
	 * @param cxt
	 * @param congressId
	 * @param db
	 * @return
	 */
	public static ArrayList<Stand> loadStands(Context cxt, int congressId, SQLiteDatabase db) {
		ArrayList<Stand> result = new ArrayList<Stand>();
		String[] params  = {String.valueOf(congressId)};
		Cursor c = null;
		String localTag = "StandActivityProvider";
		
		String attrFrom = "s.id, s.name, i.image_location, ps.stand_id, s.stand_no";
		// The left outer joins keep stands that have no planner entry or no logo, with nulls in
		// those columns. A stand appears once for each matching exhibition_stand and planner_stand
		// row.
		String whichTable = "exhibition e join exhibition_stand es on (e.id = es.exhibition_id) join stand s on (es.stand_id = s.id) left outer join planner_stand ps on (s.id = ps.stand_id) left outer join image_data i on (s.logo_id = i.id) ";
		String whereAttr1 = " where e." + "congress_id = ?";
		String orderBy1 = " order by s.stand_no, s.name";
		String query = "SELECT " + attrFrom + " from " + whichTable + whereAttr1 + orderBy1;
		
		AppLog.verbose(localTag, "QUERY = " + query);
		
		/*
		 * SELECT s.id, s.name, i.image_location, ps.stand_id, s.stand_no from exhibition e
		 * join exhibition_stand es on (e.id = es.exhibition_id)
		 * join stand s on (es.stand_id = s.id)
		 * left outer join planner_stand ps on (s.id = ps.stand_id)
		 * left outer join image_data i on (s.logo_id = i.id) 
		 * 
		 * where e.congress_id = ?
		 * 
		 * order by s.stand_no, s.name
		 */
		c = db.rawQuery(query, params);
		// No stands for the congress returns null, not an empty list.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Column 3 is not passed to the constructor and serves only as the planned test.
				Stand s = new Stand(c.getInt(0),c.getString(1),c.getString(2),c.getString(4));
				// A null planner id from the outer join means the stand is not planned; any match
				// means it is.
				if (c.isNull(3)) {
					s.setPlanned(false);
				} else {
					s.setPlanned(true);
				}
				
				result.add(s);
				if (!c.moveToNext())
					break;
			}
		}
		
		AppLog.verbose(localTag, "Got "+ result.size() +" stands of congress_id " + congressId);
		c.close();
		
		return result;
	}
	

	
	/**
	 * Load the exhibitions of a congress together with their stands.
	 * @param cxt
	 * @param congressId
	 * @param db
	 * @return
	 */
	public static ArrayList<Exhibition> loadExhibitions(Context cxt, int congressId, SQLiteDatabase db, int userId) {
		ArrayList<Exhibition> result = new ArrayList<Exhibition>();
		String[] params  = {String.valueOf(congressId)};
		Cursor c = null;
		String localTag = "StandActivityProvider";
		
		String attrFrom = "e.id, ce.longname";
		
		// The outer join keeps exhibitions that have no description. Their name is null, and
		// SQLite sorts nulls first in ascending order.
		String whichTable = "exhibition e " +
				"left outer join cedescription ce on (e.cedescription_id = ce.id)";
		String whereAttr1 = " where e." + "congress_id = ?";
		String orderBy1 = " order by ce.longname";
		
		String query = "select " + attrFrom + " from " + whichTable + whereAttr1 + orderBy1;
		
		AppLog.verbose(localTag, "QUERY = " + query);
		/*
		 * select e.id, ce.longname from exhibition e
		 * left outer join cedescription ce on (e.cedescription_id = ce.id)
		 * 
		 * where e.congress_id = ?
		 * 
		 * order by ce.longname
		 */
		c = db.rawQuery(query, params);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.add(new Exhibition(c.getInt(0), c.getString(1)));
				if (!c.moveToNext())
					break;
			}
		}
		
		AppLog.verbose(localTag, "Got " + result.size() +" exhibitions ");
		c.close();
		
		// The preferences are loaded once and reused for every exhibition below.
		HashSet<Integer> plannerPrefs = PlannerActivityProvider.getExhibitionPrefSet(userId, cxt);
		for (Exhibition e : result) {
			// One stand query runs per exhibition, so three exhibitions cost four queries in all.
			String[] params2  = {String.valueOf(e.getId())};
			ArrayList<Stand> standResult = new ArrayList<Stand>();
			
			String attrFrom2 = "s.id, s.name, i.image_location, s.stand_no";
			String whichTable2 = "exhibition_stand es " +
					" join stand s on (es.stand_id = s.id) " +
					"left outer join image_data i on (s.logo_id = i.id) ";
			String whereAttr2 = " where es." + "exhibition_id = ?";
			// collate nocase puts "alpha" before "Beta", where binary order would put "Beta"
			// first; the stand number breaks ties.
			String orderBy2 = " order by s.name collate nocase, s.stand_no";
			
			query = "SELECT " + attrFrom2 + " from " + whichTable2 + whereAttr2 + orderBy2;
			
			AppLog.verbose(localTag, "QUERY = " + query);
			/*
			 * SELECT s.id, s.name, i.image_location, s.stand_no from exhibition_stand es 
			 * join stand s on (es.stand_id = s.id)
			 * left outer join image_data i on (s.logo_id = i.id)
			 * 
			 * where es.exhibition_id = ?
			 * 
			 * order by s.name collate nocase, s.stand_no
			 */
			c = db.rawQuery(query, params2);
			// An exhibition without stands gets a null list, not an empty one.
			if (c.getCount() == 0) {
				c.close();
				standResult = null;
			}
			if (c.getCount() != 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Stand s = new Stand(c.getInt(0),c.getString(1),c.getString(2),c.getString(3));
					// With the set {5, 9}, stand 9 is marked planned and stand 7 is not.
					if (!plannerPrefs.contains(s.getId())) {
						s.setPlanned(false);
					} else {
						s.setPlanned(true);
					}
					standResult.add(s);
					if (!c.moveToNext()) 
						break;
				}
			}
			e.setStands(standResult);
			c.close();
		}
		
		return result;
	}
	
	
	
	/**
	 * Returns true only when the exhibition_extra row holds JSON whose vote object has allow equal
	 * to "1". For example, {"vote":{"allow":"1"}} gives true. A missing row, any other value, bad
	 * JSON or a missing key all give false, because exceptions are caught.
	 */
	public static boolean hasVoteAllowed(int exhibitionID, Context cxt, SQLiteDatabase db) {
		JSONObject obj;
		String allow="";
		try {
			String[] parameters = {String.valueOf(exhibitionID)};
			AppLog.verbose("StandActivityProvider", "QUERY 1 = " + "SELECT exh_e.extra_json from exhibition_extra exh_e where exh_e.id = ?");
			Cursor c = db.rawQuery("SELECT exh_e.extra_json from exhibition_extra exh_e where exh_e.id = ?", parameters);
			if (c.getCount()>0) {
				c.moveToFirst();
				String json = c.getString(0);
				c.close();
				obj = new JSONObject(json);
				JSONObject voteObj = obj.getJSONObject("vote");
				allow = voteObj.getString("allow");
				if (allow.equals("1")) return true;
				else return false;			
			}
			c.close();
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Walks the exhibitions and their stands the same way loadExhibitions does, but each stand
	 * query is narrowed by the optional name, stand number and company LIKE filters. Null or blank
	 * filters are skipped. Exhibitions left with no matching stands are dropped.
	 */
	public static ArrayList<Exhibition> searchExhibitions(Context cxt, int congressId, String name, String standNo, String company, SQLiteDatabase db, int userId) {
		ArrayList<Exhibition> result = new ArrayList<Exhibition>();
		String[] params  = {String.valueOf(congressId)};

		Cursor c = null;
		String localTag = "StandActivityProvider";
		
		String attrFrom = "e.id, ce.longname";
		
		String whichTable = "exhibition e " +
				"left outer join cedescription ce on (e.cedescription_id = ce.id)";
		String whereAttr1 = " where e." + "congress_id = ?";
		String orderBy1 = " order by ce.longname";
		
		String query = "select " + attrFrom + " from " + whichTable + whereAttr1 + orderBy1;
		
		AppLog.verbose(localTag, "QUERY = " + query);
		/*
		 * select e.id, ce.longname from exhibition e
		 * left outer join cedescription ce on (e.cedescription_id = ce.id)
		 * 
		 * where e.congress_id = ?
		 * 
		 * order by ce.longname
		 */
		c = db.rawQuery(query, params);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.add(new Exhibition(c.getInt(0), c.getString(1)));
				if (!c.moveToNext())
					break;
			}
		}
		
		AppLog.verbose(localTag, "Got " + result.size() +" exhibitions ");
		c.close();
		
		
		HashSet<Integer> plannerPrefs = PlannerActivityProvider.getExhibitionPrefSet(userId, cxt);
		for (Exhibition e : result) {
			ArrayList<Stand> standResult = new ArrayList<Stand>();
			
			
			String[] params2 = null;
			ArrayList<String> values = new ArrayList<String>();
		
			// The exhibition id is bound first, matching the first ? in the where clause. Filter
			// values follow in the order their conditions are appended.
			values.add(String.valueOf(e.getId()));
			
			String whichTable2;
			
			String attrFrom2 = "s.id, s.name, i.image_location, s.stand_no";
			String tablePlus = "";
			String whereAttr2 = "";
			
			if (name != null && name.trim().length() > 0) {
				// "cardio" becomes "%cardio%" and matches anywhere in the name. The untrimmed
				// value is bound, so surrounding spaces must match too.
				values.add("%" + name + "%");
				whereAttr2 = whereAttr2 + " and s.name LIKE ? ";
			}
			
			if (standNo != null && standNo.trim().length() > 0) {
				values.add("%" + standNo + "%");
				whereAttr2 = whereAttr2 + " and s.stand_no LIKE ? ";
			}
			
			if (company != null && company.trim().length() > 0) {
				values.add("%" + company + "%");
				// Adds institution as a comma join in front of the explicit joins and links it to
				// the stand in the where clause.
				tablePlus = tablePlus + " institution inst, ";
				whereAttr2 = whereAttr2 + " and inst.id = s.institution_id and inst.longname LIKE ? ";
			}
			
			// With name and company set, this holds {exhibitionId, "%name%", "%company%"}.
			params2 = new String[values.size()];
			values.toArray(params2);
			
			
			whichTable2 = "exhibition e join exhibition_stand es on (e.id = es.exhibition_id) join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id) ";
			
			whereAttr2 = " where es." + "exhibition_id = ? " + whereAttr2;
			String orderBy2 = " order by s.name collate nocase, s.stand_no";
			
			query = "SELECT " + attrFrom2 + " from " + tablePlus + whichTable2 + whereAttr2 + orderBy2;
			
			AppLog.verbose(localTag, "QUERY = " + query);
			c = db.rawQuery(query, params2);
			if (c.getCount() == 0) {
				c.close();
				standResult = null;
			}
			if (c.getCount() != 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Stand s = new Stand(c.getInt(0),c.getString(1),c.getString(2),c.getString(3));
					if (!plannerPrefs.contains(s.getId())) {
						s.setPlanned(false);
					} else {
						s.setPlanned(true);
					}
					standResult.add(s);
					if (!c.moveToNext()) 
						break;
				}
			}
			AppLog.verbose(localTag, "Got "+ (standResult!=null?standResult.size():0) +" stands of congress_id " + congressId);
			e.setStands(standResult);
			c.close();
		}
			
		//filter exhibitions with empty stand list
		for (int i = result.size() - 1; i >= 0; i--) {
			if (result.get(i).getStands() == null) {
				result.remove(i);
			}
		}
		
		return result;
	}
}
