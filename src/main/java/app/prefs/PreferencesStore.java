/*
 * Static helpers that read and write app settings in Android SharedPreferences files, each opened
 * by name in private mode; writes use commit, so they finish on disk before the call returns and
 * report success as a Boolean. Loaded congresses are kept as JSON strings keyed by congress id,
 * and the current selection stores only that id, which getCurrentCongress resolves against the
 * parsed set from loadCongresses. Per-congress data lives in files whose names end with the
 * congress code, and statistics share one file with keys prefixed by the code.
 * deleteCongressImages combines the loaded set with the per-congress read lock and database.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.alarm.CalendarHelper;
import app.congress2.ImageUpdater;
import app.congress2.LockRegistry;

import data.congress.Congress;
import database.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesStore {
	
	/*
	 * SharedPreference[]:
	 * 
	 * current_congress: congressId, dedicated, download_stat_sent
	 * 
	 * loaded_congresses: id_congress, json_congress
	 * 
	 * delta3_current_version: key, version
	 * 
	 * chat_settings: user_nickname
	 * 
	 * stand_votes: stand_id + session_id, vote
	 * 
	 */

	public static Hashtable<Integer, Congress> loadCongresses(Context context){

		// Parses each stored JSON string into a Congress; the result is empty, never null, when
		// the file has no entries.
		Hashtable<Integer, Congress> loadedCongresses = new Hashtable<Integer, Congress>();

		SharedPreferences prefs = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE);
		if(prefs != null) {

			HashMap<String, String> map = (HashMap<String, String>) prefs.getAll();
			if(map != null && map.size() > 0){
				
				JSONObject json;
				Congress congress;
				JSONArray arr;
				
				// Dates must match this pattern, for example 2015-03-10T09:00:00+0100; one
				// formatter serves the whole loop.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Any entry with a missing required key or an unparsable date throws here and
					// is skipped, so one bad entry does not stop the others from loading.
					try {
						
						json = new JSONObject(entry.getValue());
						
						congress =  new Congress(
								sdf.parse( json.getString("startDate") ),
								sdf.parse( json.getString("endDate") ), 
								json.getString("path"),
								json.getInt("id"),
								json.getInt("localId"),
								json.getString("name"),
								json.getString("longname"),
								json.getString("place")
								);
						congress.setJson(json);
						
						// The optional and_p array of {keyV, valV} objects becomes the congress
						// parameter map; with a repeated keyV the later value wins, and an empty
						// array leaves parameters unset.
						if( json.has("and_p") && json.getJSONArray("and_p").length() > 0 ){
							arr = json.getJSONArray("and_p");
							HashMap<String, String> andpMap = new HashMap<String, String>(arr.length());
							JSONObject tmp;
							for( int x = 0; x < arr.length(); x++ ){
								tmp = arr.getJSONObject(x);
								andpMap.put( tmp.getString("keyV"), tmp.getString("valV") );
							}
							congress.setParameters(andpMap);
							
						}

						if( json.has("icon") ){
							congress.setIcon( json.getString("icon") );
						}
						if( json.has("banner") ){
							congress.setBanner( json.getString("banner") );
						}
						
						// Keyed by the id inside the JSON, not by the preference key;
						// saveLoadedCongress writes under congress.getId(), so the two normally
						// agree.
						loadedCongresses.put(congress.getId(), congress);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}//end for
			}
		}

		return loadedCongresses;

	}

	/**
	 * Rebuilds the current selection from the current_congress file; it parses every loaded
	 * congress on each call, so it costs as much as loadCongresses.
	 */
	public static CongressSelection getCurrentCongress(Context context){

		CongressSelection res = null;

		SharedPreferences currCongressPrefs = context.getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		if(currCongressPrefs != null) {

			Hashtable<Integer, Congress> loadedCongresses = loadCongresses(context);

			// A missing id reads as -1, and an id with no loaded congress leaves the Congress
			// null; a missing download_stat_sent flag reads as true.
			Integer congressId = currCongressPrefs.getInt("congressId", -1);
			boolean isDedicated = currCongressPrefs.getBoolean("dedicated", false);
			boolean isDownloadStatSent = currCongressPrefs.getBoolean("download_stat_sent", true);

			res = new CongressSelection();

			res.setCongressId(congressId);
			res.setCongress(loadedCongresses.get(congressId));
			res.setDedicated(isDedicated);
			res.setDownloadStatSent(isDownloadStatSent);

		}

		return res;
	}

	/**
	 * Returns null, not an empty list, when the user's file has no entries.
	 */
	public static ArrayList<ConferenceEntry> getUserConferences(Context context, int userId){

		ArrayList<ConferenceEntry> listConferences = null;

		SharedPreferences confPrefs = context.getSharedPreferences("user_conferences" + userId, Context.MODE_PRIVATE);
		if(confPrefs != null) {

			HashMap<String, String> map = (HashMap<String, String>) confPrefs.getAll();
			if(map != null && map.size() > 0){

				listConferences = new ArrayList<ConferenceEntry>();

				for (Map.Entry<String, String> entry : map.entrySet()) {

					ConferenceEntry ce = new ConferenceEntry();
					// Keys must be decimal ids; a non-numeric key throws NumberFormatException out
					// of this method.
					ce.setId( Integer.parseInt( entry.getKey() ) );
					ce.setName( entry.getValue() );
					listConferences.add(ce);

				}

				// A null comparator sorts by natural order, which is ConferenceEntry.compareTo, so
				// keys 12 and 3 come back as 3, 12 whatever order getAll gave.
				Collections.sort(listConferences, null);

			}

		}

		return listConferences;

	}

	/**
	 * Each remove method here deletes one key and returns the result of commit.
	 */
	public static Boolean removeCurrentVersion(Context context, String camp){
		SharedPreferences.Editor prefs = context.getSharedPreferences("delta3_current_version", Context.MODE_PRIVATE).edit();
		prefs.remove(camp);
		return prefs.commit();
	}

	/**
	 * Removes the entry under the congress id, so isLoadedCongress then returns false for it.
	 */
	public static Boolean removeLoadedCongress(Context context, Congress congress){
		SharedPreferences.Editor preferences = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE).edit();
		preferences.remove(String.valueOf(congress.getId()));
		return preferences.commit();
	}
	
	public static Boolean removeMeetingEntry(Context context, String congressCode, String meetingCode) {
		SharedPreferences.Editor meetingsEditor = 
				context.getSharedPreferences("b2match_meetings_" + congressCode, Context.MODE_PRIVATE).edit();
		meetingsEditor.remove(meetingCode);
		return meetingsEditor.commit();
	}
	
	public static Boolean removePendingDownload(Context context, String downloadId) {
		SharedPreferences.Editor editor = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE).edit();
		editor.remove(downloadId);
		return editor.commit();
	}
	
	/**
	 * Runs the image updater of every loaded congress under its read lock.
	 * 
	 * @return sum of the counts returned by the image updaters
	 */
	public static int deleteCongressImages(Context context) {
		
		Hashtable<Integer, Congress> congresses = loadCongresses(context);
		int response = 0;
		
		if( congresses != null && congresses.size() > 0 ){
			Hashtable<Integer, Congress> tmpConges = new Hashtable<Integer, Congress>();
			tmpConges.putAll(congresses);
			for( Congress cong : tmpConges.values() ){
				String congName = cong.getName();
				ReentrantReadWriteLock rwlock = LockRegistry.getLock(congName);
				ReadLock readLock = rwlock.readLock();
				// The read lock is held while the database is open; the nested finally blocks
				// close the database before the lock is released, even if refreshImages throws.
				readLock.lock();
				try {
					AppDatabase appDb = AppDatabase.getInstance(context, congName);
					try {
						SQLiteDatabase db = appDb.getDatabase();
						// Each updater receives the congress name with an _images suffix, e.g. a
						// congress named expo gives expo_images.
						ImageUpdater updater = new ImageUpdater(congName + "_images", context, db);
						int deleted = updater.refreshImages();
						response += deleted;
					} finally {
						appDb.close();
					}
				} finally {
					readLock.unlock();
				}
			}
		}
		
		return response;
		
	}

	/**
	 * Stores the user id and sets dont_ask in every case; sync and user_cal_id are written only
	 * when sync is non-null, so a null sync keeps any earlier values.
	 */
	public static Boolean saveCongressUser(Context context, String congressCode, String userId, Boolean sync, String syncId){
		SharedPreferences.Editor editor = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE).edit();
		editor.putString("user_id", userId);
		if(sync != null) {			
			editor.putBoolean("sync", sync);
			editor.putString("user_cal_id", syncId);
		}
		editor.putBoolean("dont_ask", true);
		return editor.commit();
	}

	/**
	 * Sets the same dont_ask flag that saveCongressUser sets, without touching the user id.
	 */
	public static Boolean setDontAsk(Context context, String congressCode){
		SharedPreferences.Editor editor = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE).edit();
		editor.putBoolean("dont_ask", true);
		return editor.commit();
	}

	public static Boolean saveCongressEpoch(Context context, String congressCode, long epoch){
		SharedPreferences.Editor editor = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE).edit();
		editor.putLong("epoch", epoch);
		return editor.commit();
	}
	
	public static Boolean saveNickname(Context context, String nickname){
		SharedPreferences.Editor preferences = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE).edit();
		preferences.putString("user_nickname", nickname);
		return preferences.commit();
	}

	/**
	 * Stores a version string under the key camp; getVersion reads it back and
	 * removeCurrentVersion deletes it.
	 */
	public static Boolean saveVersion(Context context, String vers, String camp) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("delta3_current_version", Context.MODE_PRIVATE).edit();
		preferences.putString(camp, vers);
		return preferences.commit();
	}

	/**
	 * Only the id and the two flags are stored; the Congress object itself comes back from
	 * loaded_congresses when read.
	 */
	public static Boolean saveCurrentCongress(Context context, CongressSelection cs) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("current_congress", Context.MODE_PRIVATE).edit();
		preferences.putInt("congressId", cs.getCongressId());
		preferences.putBoolean("dedicated", cs.isDedicated());
		preferences.putBoolean("download_stat_sent", cs.isDownloadStatSent());

		return preferences.commit();
	}

	/**
	 * Writes to the app's default preferences, not a named file; the result of commit is not
	 * returned.
	 */
	public static void setRateClicked(Context context){
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("crouton_rate_clicked", true);
		editor.commit();
	}

	/**
	 * The key joins the two ids with an underscore, e.g. stand 7 in session 3 gives 7_3.
	 */
	public static Boolean saveStandVote(Context context, int standId, int sessionId, int vote) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("stand_votes", Context.MODE_PRIVATE).edit();
		preferences.putInt(standId + "_" + sessionId, vote);
		return preferences.commit();
	}
	
	/**
	 * available_stands and show_stands each have a file of their own holding one flag; both read
	 * as false when unset.
	 */
	public static Boolean saveAvailableStands(Context context, Boolean availableStands) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("available_stands", Context.MODE_PRIVATE).edit();
		preferences.putBoolean("available_stands", availableStands);
		return preferences.commit();
	}
	
	public static Boolean saveShowStands(Context context, Boolean showStands) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("show_stands", Context.MODE_PRIVATE).edit();
		preferences.putBoolean("show_stands", showStands);
		return preferences.commit();
	}
	
	/**
	 * The stats file holds keys per congress code with the suffixes _enable, _epoch and _uuid,
	 * e.g. abc_epoch for code abc.
	 */
	public static Boolean saveStatsEnabled(Context context, String congressCode, boolean enabled) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE).edit();
		prefs.putBoolean(congressCode + "_enable", enabled);
		return prefs.commit();
	}
	
	public static Boolean saveStatsEpoch(Context context, String congressCode, long epoch) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE).edit();
		prefs.putLong(congressCode + "_epoch", epoch);
		return prefs.commit();
	}
	
	private static Boolean saveStatsUuid(Context context, String congressCode, String uuid) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE).edit();
		prefs.putString(congressCode + "_uuid", uuid);
		return prefs.commit();
	}
	

	/**
	 * Replaces the whole file: clear runs first, so ids not in the list are dropped; the caller's
	 * list is sorted in place, and with duplicate ids the later name wins.
	 */
	public static Boolean saveUserConferences(Context context, ArrayList<ConferenceEntry> conferences, int userId) {

		SharedPreferences.Editor editor = context.getSharedPreferences("user_conferences" + userId, Context.MODE_PRIVATE).edit();
		editor.clear();
		Collections.sort(conferences, null);
		
		int len = conferences.size();
		for (int i = 0; i < len; i++) {
			editor.putString(String.valueOf(conferences.get(i).getId()), conferences.get(i).getName());
		}

		return editor.commit();

	}

	/**
	 * Removes all keys, after which getCurrentCongress reads congressId -1 and so a null Congress.
	 */
	public static void clearCurrentCongress(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();

	}

	/**
	 * congressJson must hold the keys loadCongresses requires, or that entry is skipped on the
	 * next load.
	 */
	public static Boolean saveLoadedCongress(Context context, Congress congress, String congressJson) {
		
		SharedPreferences.Editor preferences = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE).edit();
		preferences.putString(String.valueOf(congress.getId()), congressJson);
		return preferences.commit();

	}

	public static boolean isRateClicked(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return (preferences.contains("crouton_rate_clicked") ? preferences.getBoolean("crouton_rate_clicked", false) :  false);
	}

	/**
	 * Performs the same write as saveLoadedCongress.
	 */
	public static Boolean addLoadedCongress(Context context, Congress congress, String congressJson) {

		Editor preferences = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE).edit();
		preferences.putString(String.valueOf(congress.getId()), congressJson);
		return preferences.commit();

	}

	/**
	 * One long per meeting code; getMeetingEpoch reads it with -1 for absent, and
	 * clearCongressData passes each stored value to CalendarHelper.deleteEvent.
	 */
	public static Boolean saveMeetingEpoch(Context context, String congressCode, String meetingCode, long epoch){
		SharedPreferences.Editor meetingsEditor = context.getSharedPreferences("b2match_meetings_" + congressCode, Context.MODE_PRIVATE).edit();
		meetingsEditor.putLong(meetingCode, epoch);
		return meetingsEditor.commit();
	}

	/**
	 * Keeps the first JSON stored for an id: when the id already exists, nothing is written and
	 * true is returned.
	 */
	public static Boolean savePendingDownloadIfAbsent(Context context, String downloadId, String json) {
		
		SharedPreferences preferences = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE);
		if( !preferences.contains(downloadId) ) {
			Editor editor = preferences.edit();
			editor.putString(downloadId, json);
			return editor.commit();
		}
		
		return true;
		
	}

	/**
	 * Returns null when no vote is stored; because -1 is the lookup default, a stored vote of -1
	 * also reads back as null.
	 */
	public static Integer getStandVote(Context context, int standId, int sessionId) {
		
		SharedPreferences preferences = context.getSharedPreferences("stand_votes", Context.MODE_PRIVATE);
		
		if(preferences != null) {
			int score = preferences.getInt(standId + "_" + sessionId, -1);
			if(score != -1)
				return score;
		}
		
		return null;
		
	}
	
	public static SharedPreferences getCongressPrefs(Context context, String congressCode) {
		return context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE);
	}
	
	/**
	 * On the first call generates a random UUID and commits it; later calls return that same
	 * value.
	 */
	public static String getOrCreateUserUuid(SharedPreferences prefs) {
		
		String result;
		
		if(prefs.contains("user_uuid")) {
			result = prefs.getString("user_uuid", null);
		} else {
			Editor editor = prefs.edit();
			result = generateUuid();
			editor.putString("user_uuid", result);
			editor.commit();
		}
		
		return result;
		
	}
	
	public static Boolean clearCongressData(Context context, String congressCode, boolean deleteCalendarEvents) {
		
		// Works on the meetings file first; each of its values must be a Long, as saveMeetingEpoch
		// writes, or the cast throws ClassCastException.
		SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressCode, Context.MODE_PRIVATE);
		
		if(deleteCalendarEvents) {
			Map<String, ?> map = prefs.getAll();
			for(String key: map.keySet()) {
				CalendarHelper.deleteEvent(context, (Long)map.get(key));
			}
		}
		
		Editor editor = prefs.edit();
		editor.clear();
		// The congress file is cleared only after the meetings file commit succeeds; true means
		// both were cleared.
		if(editor.commit()) {
			
			editor = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE).edit();
			editor.clear();
			if(editor.commit()) {
				return true;
			}
			
		} 
		
		return false;
		
	}
	
	public static Boolean clearUserConferences(Context context, int userId) {
		
		SharedPreferences.Editor editor = 
				context.getSharedPreferences("user_conferences" + userId, Context.MODE_PRIVATE).edit();
		editor.clear();
		
		return editor.commit();
		
	}
	
	public static Map<String, String> getPendingDownloads(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE);
		
		Map<String, String> map = new HashMap<String, String>();
		// Copies into a new HashMap so callers can change the result without touching the
		// preferences; an empty file gives an empty map.
		map.putAll((Map<String, String>)prefs.getAll());
		
		return map;
		
	}
	
	/**
	 * Unlike getOrCreateUserUuid, never creates a value and returns null when none is stored.
	 */
	public static String getUserUuid(SharedPreferences prefs) {
		
		String result = null;
		
		if(prefs.contains("user_uuid")) {
			result = prefs.getString("user_uuid", null);
		}
		
		return result;
		
	}
	
	/**
	 * Epoch getters differ in defaults: this one and getStatsEpoch give 0 when unset, while
	 * getMeetingEpoch gives -1.
	 */
	public static long getCongressEpoch(Context context, String congressCode) {
		return context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE).getLong("epoch", 0);
	}
	
	/**
	 * Unchecked cast: values are Long only when written through saveMeetingEpoch.
	 */
	public static Map<String, Long> getMeetingsMap(Context context, String congressCode) {
		return (Map<String, Long>)context.getSharedPreferences("b2match_meetings_" + congressCode, Context.MODE_PRIVATE).getAll();
	}
	
	public static String getUserNickname(SharedPreferences prefs) {
		return prefs.contains("user_nickname") ? prefs.getString("user_nickname", null) : null;
	}
	
	public static String getVersion(Context context, String camp) {
		return context.getSharedPreferences("delta3_current_version", Context.MODE_PRIVATE).getString(camp, null);
	}
	
	public static long getMeetingEpoch(Context context, String congressCode, String meetingCode) {
		SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressCode, Context.MODE_PRIVATE);
		if(prefs != null) {
			return prefs.getLong(meetingCode, -1);
		}
		return -1;
	}
	
	public static Boolean isAvailableStands(Context context){
		SharedPreferences prefs = context.getSharedPreferences("available_stands", Context.MODE_PRIVATE);
		return prefs.getBoolean("available_stands", false);
	}
	
	public static Boolean isShowStands(Context context){
		SharedPreferences prefs = context.getSharedPreferences("show_stands", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_stands", false);
	}
	
	public static long getStatsEpoch(Context context, String congressCode) {
		return context.getSharedPreferences("stats", Context.MODE_PRIVATE).getLong(congressCode + "_epoch", 0);
	}
	
	public static SharedPreferences getChatSettings(Context context) {
		return context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * Lazily creates the per-code statistics UUID: a missing camp_uuid key gets a new random UUID,
	 * stored through saveStatsUuid under that key.
	 */
	public static String getOrCreateStatsUuid(Context context, String camp) {
		
		SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
		String uuid = prefs.getString(camp + "_uuid", null);
		
		if(uuid == null) {
			uuid = generateUuid();
			saveStatsUuid(context, camp, uuid);
		} 
		
		return uuid;
		
	}
	
	/**
	 * True when a user id has been saved for this code by saveCongressUser.
	 */
	public static Boolean hasUserId(Context context, String congressCode) {
		SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE);
		return prefs.getString("user_id", null) != null;
	}
	
	public static Boolean isDontAsk(Context context, String congressCode) {
		SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressCode, Context.MODE_PRIVATE);
		return prefs.getBoolean("dont_ask", false);
	}
	
	public static Boolean isLoadedCongress(Context context, Congress congress) {

		SharedPreferences prefs = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE);

		return prefs.contains(String.valueOf(congress.getId()));

	}
	
	/**
	 * Statistics are on by default: an unset flag reads as true.
	 */
	public static Boolean isStatsEnabled(Context context, String id) {
		return context.getSharedPreferences("stats", Context.MODE_PRIVATE).getBoolean(id + "_enable", true);
	}
	
	/**
	 * Counts loaded congresses whose name equals the argument exactly, case-sensitive; it parses
	 * all stored JSON on each call.
	 */
	public static int countCongressesByName(String name, Context context) {

		int queantitat = 0;

		Hashtable<Integer, Congress> list = PreferencesStore.loadCongresses(context);

		for (Congress con : list.values()) {
			if (con.getName().equals(name)) {
				queantitat++;
			}
		}

		return queantitat;

	}
	
	/**
	 * Random version 4 UUID string of 36 characters with hyphens.
	 */
	private static String generateUuid() {
		return UUID.randomUUID().toString();
	}
	
}
