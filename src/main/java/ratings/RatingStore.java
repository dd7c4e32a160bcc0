/*
 * Submits paper and session ratings to a rating server and keeps the returned statistics and voted
 * markers as files under the app's files directory, laid out as ratings/congress/type/id.
 * fetchStats first copies the enable flags from the congress settings into static fields, then
 * downloads stats only for the enabled types. readPaperStats and readSessionStats read those files
 * back, and hasVoted checks for the marker file. A per-congress preferences file holds the last
 * refresh time, which shouldRefreshStats uses to limit downloads. submitRating,
 * downloadCongressStats and saveStats are static synchronized, so they share the class lock and
 * never overlap.
 */
package ratings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pl.bramevex.myconf.gson.model.ratings.RateModel;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

import app.network.NetworkUtils;

import app.common.AppLog;

import app.prefs.CongressSelection;

import data.congress.Congress;

public class RatingStore {
	private static String PAPER_RATING_KEY = "p_rating";
	private static String SESSION_RATING_KEY = "s_rating";
	/**
	 * Every network call receives this whole list of base URLs together with the endpoint path for
	 * that call.
	 */
	private static final String[] BASE_URLS = new String[] {
			"https://rating-server.example",
			};
	private static String RATINGS_DIR = "ratings";
	public static String SESSION_TYPE = "session";
	public static String PAPER_TYPE = "paper";
	public static String HIDE_RESULTS_KEY = "hideRatingsResults";
	
	/**
	 * These static flags are shared by all callers and keep their last value until loadRatingFlags
	 * or isHideResults sets them again.
	 */
	public static boolean paperRatingsEnabled = false;
	public static boolean sessionRatingsEnabled = false;
	public static boolean hideResults = false;

	/* Common staff, such as getting, marking, etc. */
	public static synchronized boolean submitRating(Context ctx, int congressID, int paperID, String type, String ratingType, int vote, String secret) {
		// Returns false when there is no connection, when the post gets no response, or when
		// parsing the response throws; it returns true only after the voted marker and the
		// returned stats have been written.
		if (!NetworkUtils.isConnected(ctx)) {
			return false;
		}

		// A new random UUID is made on each call, so each vote reaches the server with a different
		// device id.
		UUID deviceUuid = UUID.randomUUID(); // Random id

		RateModel rateModel = new RateModel(deviceUuid.toString(), congressID, paperID, type, ratingType, vote, secret);

		HashMap<String,String> params = new HashMap<String,String>();
		// The whole rating travels as one JSON string under the form key vote.
		params.put("vote", new Gson().toJson(rateModel));

		String data = NetworkUtils.postToAny("/RatingProxy/resources/rating/add", BASE_URLS, params);

		// The response is parsed as one RateStatModel, and saveStats files it under the congress,
		// type and id that the response carries, not under the arguments given here.
		if (data != null) {
			try {
				markVoted(ctx, congressID, paperID, type);
				saveStats(ctx, data);
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	public static void fetchStats(Context ctx, CongressSelection selection) {
		// This call must come first, because the two checks below read the static flags it sets.
		loadRatingFlags(ctx, selection);

		if (paperRatingsEnabled) {
			downloadCongressStats(ctx, selection.getCongressId(), PAPER_TYPE);
		}

		if (sessionRatingsEnabled) {
			downloadCongressStats(ctx, selection.getCongressId(), SESSION_TYPE);
		}
	}
	
	/**
	 * Fetches the stats list for one congress and type, then writes each entry to its own stats
	 * file, replacing any earlier file.
	 */
	private static synchronized void downloadCongressStats(Context ctx, int congressID, String type) {
		if (!NetworkUtils.isConnected(ctx)) {
			return;
		}

		String data = NetworkUtils.getStringWithFallback("/RatingProxy/resources/rating/stats?congressId=" + congressID + "&type=" + type, BASE_URLS, null);

		if (data != null) {
			ArrayList<RateStatModel> statsArray = new ArrayList<RateStatModel>();
			Type stats = new TypeToken<List<RateStatModel>>(){}.getType();

			try {
				// Gson returns null for an empty body; then no stats file is written, but the
				// refresh time below is still stored.
				statsArray = new Gson().fromJson(data, stats);
				if (statsArray != null) {
					for (RateStatModel rateStat : statsArray) {

						// save as new model
                        String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(congressID, type, rateStat.getId());
						File statsFile = new File(path);
						// mkdirs builds the whole ratings/congress/type/id chain, so the first
						// download for a congress needs no setup.
						if (!statsFile.exists()) {
							statsFile.mkdirs();
						}

						// If one entry fails to write, it is printed and skipped, and the loop
						// goes on with the rest.
						try {
                            FileOutputStream fos = new FileOutputStream(path + "/stats");
							fos.write(new Gson().toJson(rateStat).getBytes());
							fos.flush();
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The refresh time is written only after the response parses, and commit writes it
				// synchronously.
				SharedPreferences prefs = ctx.getSharedPreferences(congressID+"_ratings_config", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("pl.bramevex.myconf.ratings.INTERVAL");
				edit.putLong("pl.bramevex.myconf.ratings.INTERVAL", new Date().getTime());
				edit.commit();
			} catch (Exception e) {
				String txt = (e.getMessage() != null) ? e.getMessage() : "Something goes wrong with Ratings.getCongressRatingsStats";
				AppLog.debug("Ratings", txt);
			}
		}
	}
	
	/**
	 * Returns null when the paper has no stats file or the file fails to parse. Lines are joined
	 * with no separator, which matches the single-line JSON the save methods write.
	 */
	public static RateStatModel readPaperStats(Context ctx, int congressID, int paperID) {
		RateStatModel rateStat = null;

		try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(congressID, PAPER_TYPE, paperID) + "/stats";
			FileInputStream fis = new FileInputStream(path);

			BufferedReader r = new BufferedReader(new InputStreamReader(fis));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			fis.close();
			rateStat = new Gson().fromJson(total.toString(), RateStatModel.class);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				AppLog.warn("Ratings", "No ratings for this paper!");
			}
		}
		return rateStat;
	}
        
	/**
	 * Works like readPaperStats, but reads from the session type directory.
	 */
	public static RateStatModel readSessionStats(Context ctx, int congressID, int sessionID) {
		RateStatModel rateStat = null;

		try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(congressID, SESSION_TYPE, sessionID) + "/stats";
			FileInputStream fis = new FileInputStream(path);

			BufferedReader r = new BufferedReader(new InputStreamReader(fis));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			fis.close();
			rateStat = new Gson().fromJson(total.toString(), RateStatModel.class);


		} catch (Exception e) {
			if (e.getMessage() != null) {
				AppLog.warn("Ratings", "No ratings for this session!");
			}
		}
		return rateStat;
	}
        
	/**
	 * Reads from the congress settings whether paper and session ratings are enabled.
	 * 
	 * @param selection
	 */
	private static void loadRatingFlags(Context ctx, CongressSelection selection) {
		Congress config = selection.getCongress();
		if (config.getSettings() != null) {
			// A setting counts as enabled only when its value equals the exact string true; for
			// example, TRUE or a missing key both give false.
			paperRatingsEnabled = config.getSettings().containsKey(PAPER_RATING_KEY) ? config.getSettings().get(PAPER_RATING_KEY).equals("true") : false;
			sessionRatingsEnabled = config.getSettings().containsKey(SESSION_RATING_KEY) ? config.getSettings().get(SESSION_RATING_KEY).equals("true") : false;
		} else {
			paperRatingsEnabled = false;
			sessionRatingsEnabled = false;
		}
	}
	
	/**
	 * Returns the static hideResults after updating it from the settings; when there is no
	 * settings map at all, it is reset to false.
	 */
	public static boolean isHideResults(Context ctx, CongressSelection selection) {
		Congress config = selection.getCongress();
		if (config.getSettings() != null) {
			// Without the key the previous value is kept
			if (config.getSettings().containsKey(HIDE_RESULTS_KEY)) {
				hideResults = config.getSettings().get(HIDE_RESULTS_KEY).equals("true");
			}
		} else {
			hideResults = false;
		}
		return hideResults;
	}
	
	/**
	 * Checking also claims the slot. When the result is true, the current time is stored, so a
	 * second call within the interval returns false. Example: stored 100000 ms and now 150000 ms
	 * gives a difference of 50000, which is under 60000, so the result is false and nothing is
	 * written.
	 */
	public static boolean shouldRefreshStats(Context ctx, int congressId) {
		SharedPreferences prefs = ctx.getSharedPreferences(congressId+"_ratings_config", Context.MODE_PRIVATE);
		long now = new Date().getTime();
		// Refresh at most once per minute
		boolean shouldRefresh = !prefs.contains("pl.bramevex.myconf.ratings.INTERVAL") || (now - prefs.getLong("pl.bramevex.myconf.ratings.INTERVAL", 0L) >= 60000L);
		
		if (shouldRefresh) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("pl.bramevex.myconf.ratings.INTERVAL");
			edit.putLong("pl.bramevex.myconf.ratings.INTERVAL", now);
			// apply writes in the background; a later successful download overwrites the same key
			// with its own time.
			edit.apply();
		}
		
		return shouldRefresh;
	}

    /**
     * Creates an empty voted file as a marker; hasVoted looks only at whether the file exists,
     * never at its content.
     */
    private static void markVoted(Context ctx, int congressID, int paperID, String type) {
        try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(congressID, type, paperID);
            File voted = new File(path);

            if (!voted.exists()) {
                voted.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(path + "/voted");
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the congress, type and id from the parsed JSON to build the path. A null parse result
     * writes nothing, and malformed JSON throws back to submitRating, which then returns false.
     */
    private static synchronized void saveStats(Context ctx, String data) {
        RateStatModel stats = new Gson().fromJson(data, RateStatModel.class);

        if (stats != null) {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(stats.getCongressId(), stats.getType(), stats.getId());
            File statsFile = new File(path);
            if (!statsFile.exists()) {
                statsFile.mkdirs();
            }

            try {
                FileOutputStream fos = new FileOutputStream(path + "/stats");
                fos.write(new Gson().toJson(stats).getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any id works here, not only a session id, because the type argument chooses the directory.
     */
    public static boolean hasVoted(Context ctx, int congressId, int sessionId, String type) {
        String path = ctx.getFilesDir().getAbsolutePath() + "/" + ratingDirPath(congressId, type, sessionId) + "/voted";
        return new File(path).exists();
    }

    /**
     * All readers and writers share this relative path; for example, congress 7, type paper and id
     * 42 give ratings/7/paper/42.
     */
    private static String ratingDirPath(int congressId, String type, int id) {
        return RATINGS_DIR + "/" + congressId + "/" + type + "/" + id;
    }
}
