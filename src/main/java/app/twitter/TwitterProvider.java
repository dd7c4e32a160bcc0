/*
 * Fetches tweets for a congress from the Twitter REST API and caches them per source in
 * SharedPreferences. The channel name comes from the congress table, and the hashtags come from
 * info rows whose infotype.other is 3. Each source has its own preferences file, named by congress
 * id and source name plus a suffix that marks it as a channel or a tag. Each network fetch first
 * requests an app-only bearer token with Basic credentials, then calls the timeline or search
 * endpoint with since_id set to the cached lastId, and writes the merged list back to the cache.
 * The cached-only getters read the same files without network access, enable and disable flip the
 * flag that makes getters skip a source, and getInstance hands out one shared instance.
 */
package app.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterType;
import pl.bramevex.myconf.gson.model.news.UserTimeline;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.Headers;

import app.common.AppLog;
import app.network.NetworkUtils;

public class TwitterProvider {

	/**
	 * Private, so instances come only through getInstance.
	 */
	private TwitterProvider() {
	}

	//basic auth
	private final String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	/**
	 * encodeCredentials joins this with the key to build the Basic credentials for the token
	 * request.
	 */
	private final String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * Created lazily by getInstance, which is synchronized.
	 */
	private static TwitterProvider instance = null;

	/**
	 * Appended to congressId_name to name a channel cache file, e.g. congress 12 and channel
	 * confname give 12_confname_TWM.
	 */
	public final String channelPrefsSuffix = "_TWM";
	/**
	 * Same naming scheme for a hashtag cache file, e.g. 12_confname_HTWM.
	 */
	public final String tagPrefsSuffix = "_HTWM";
	/**
	 * Its presence marks a cache file as initialised; the loaders and getAllMetadata test for this
	 * key.
	 */
	private final String twitterNameKey = "twitter_name";
	private final String congressIdKey = "congress_id";
	/**
	 * Holds the cached tweets as a JSON array written by Gson.
	 */
	private final String tweetsKey = "tweets";
	/**
	 * When false, the getters return nothing for that source; reads default to true when the key
	 * is absent.
	 */
	private final String enabledKey = "enabled";

	//search api
	private final String searchUrl = "https://api.twitter.com/1.1/search/tweets.json?tweet_mode=extended&q=%23";

	//user timeline
	private final String timelineUrl = "https://api.twitter.com/1.1/statuses/user_timeline.json?tweet_mode=extended&screen_name=";

	/**
	 * getWithBearer requests a new token here before every API call.
	 */
	private final String tokenUrl = "https://api.twitter.com/oauth2/token";

	/**
	 * URL-encodes the key and secret, joins them with a colon and Base64-encodes the result,
	 * giving the value that follows "Basic " in the token request; returns an empty string on
	 * UnsupportedEncodingException.
	 */
	private String encodeCredentials(String consumerKey, String consumerSecret) {
		try {
			final String encodedConsumerKey = URLEncoder.encode(consumerKey, "UTF-8");
			final String encodedConsumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");
			final String fullKey = encodedConsumerKey + ":" + encodedConsumerSecret;
			// NO_WRAP keeps the encoded value on one line, as an HTTP header value requires.
			final byte[] encodedBytes = Base64.encode(fullKey.getBytes(), Base64.NO_WRAP);
			return new String(encodedBytes);
		} catch (UnsupportedEncodingException ex) {
		}
		return "";
	}

	/**
	 * Posts grant_type=client_credentials with Basic credentials and returns access_token from the
	 * JSON reply. It returns an empty string when the reply parses to null, token_type is not
	 * "bearer", or the token is absent. Nothing caches the token between calls.
	 */
	private String fetchBearerToken(final String endPointUrl) throws IOException {
		final String encodedCredentials = encodeCredentials(consumerKey, consumerSecret);

		Request.Builder builder = new Request.Builder();

		try {
			// An invalid URL is only logged here, and the request is still built and sent below.
			builder.url(endPointUrl);
		} catch (IllegalArgumentException ex) {
			AppLog.debug("TwitterProvider", ex.getMessage() == null ? "Something wrong happend in requestToken method" : ex.getMessage());
		}

		Headers headers = new Headers.Builder()
				.add("Accept", "HTTP/1.1")
				.add("User-Agent", "Conference4me")
				.add("Host", "api.twitter.com")
				.add("Authorization", "Basic " + encodedCredentials)
				.add("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
				.build();

		FormBody.Builder formBodyBuilder =
				new FormBody.Builder()
						.add("grant_type", "client_credentials");

		FormBody formBody = formBodyBuilder.build();

		Request request = builder
				.headers(headers)
				.post(formBody)
				.build();

		final OkHttpClient client = createClient();
		// A synchronous call that blocks the calling thread until the reply arrives.
		final Response httpResponse = client.newCall(request).execute();

		// The body is read fully into a string before close releases the connection.
		final String requestResult = httpResponse.body().string();
		httpResponse.close();

		// Parsed as a raw Map, so the fields are looked up by their JSON names.
		Map jsonObj = new Gson().fromJson(requestResult, Map.class);

		String bearerToken = "";

		if (jsonObj != null) {
			String tokenType = (String) jsonObj.get("token_type");
			String token = (String) jsonObj.get("access_token");
			if (tokenType.equals("bearer")) {
				if (token != null) {
					bearerToken = token;
				}
			}
		}

		return bearerToken;
	}

	/**
	 * Gets a new bearer token, then issues a GET with the Bearer header through NetworkUtils. A
	 * null response becomes an empty string, which callers pass on to Gson.
	 */
	private String getWithBearer(final String requestUrl) throws IOException {
		final String bearerToken = fetchBearerToken(tokenUrl);

		final Headers requestHeaders = new Headers.Builder()
				.add("Host", "api.twitter.com")
				.add("User-Agent", "Conference4me")
				.add("Authorization", "Bearer " + bearerToken)
				.build();

		final String response = NetworkUtils.getStringWithParams(requestUrl, requestHeaders, null);

		if (response != null) {
			AppLog.verbose("TwitterProvider", response);
			return response;
		}
		return "";
	}

	/**
	 * Builds a new client on each call, so no connection pool is shared between requests.
	 */
	private OkHttpClient createClient() {
		return new OkHttpClient.Builder().build();
	}

	/**
	 * If the channel file is initialised, it parses the cached tweets, sorts them in descending
	 * order and sets lastId to the id of the tweet that Tweet's compareTo ranks highest. With no
	 * cached tweets, lastId stays 1, so since_id=1 asks for the timeline from the start. If the
	 * file is not initialised, it writes the defaults (enabled, no tweets, name and congress id)
	 * and returns metadata with lastId 1.
	 */
	private TwitterMetadata loadChannelMetadata(Context context, int congressId, String twitterName) {
		TwitterMetadata result = null;
		SharedPreferences prefs = context
				.getSharedPreferences(congressId + "_" + twitterName
								+ channelPrefsSuffix, Context.MODE_PRIVATE);
		if (prefs.contains(twitterNameKey)) {
			String tweetJson = prefs.getString(tweetsKey, null);
			boolean enabled = prefs.getBoolean(enabledKey, true);
			List<Tweet> tweets = null;
			if (tweetJson != null) {
				Type listType = new TypeToken<List<Tweet>>() {}.getType();

				Gson mapper = new Gson();
				tweets = mapper.fromJson(tweetJson, listType);
			}
			long lastId = 1;
			if (tweets != null && tweets.size() > 0) {
				Collections.sort(tweets);
				Collections.reverse(tweets);
				lastId = Collections.max(tweets).getId();
			}
			result = new TwitterMetadata(congressId, twitterName, enabled, tweets, lastId, TwitterType.CHANNEL);
		} else {
			result = new TwitterMetadata(congressId, twitterName, true, null, 1, TwitterType.CHANNEL);
			SharedPreferences.Editor editor = prefs.edit();
			// In SharedPreferences, putting a null string is the same as removing the key.
			editor.putString(tweetsKey, null);
			editor.putBoolean(enabledKey, true);
			editor.putString(twitterNameKey, twitterName);
			editor.putInt(congressIdKey, congressId);
			// commit writes synchronously, so the next load already finds twitterNameKey.
			editor.commit();
		}
		return result;
	}

	/**
	 * Works like loadChannelMetadata on the tag file, except that an initialised file returns the
	 * name stored in it rather than the argument.
	 */
	private TwitterMetadata loadTagMetadata(Context context, int congressId, String twitterName) {
		TwitterMetadata result = null;
		SharedPreferences prefs = context.getSharedPreferences(congressId
				+ "_" + twitterName + tagPrefsSuffix, Context.MODE_PRIVATE);
		if (prefs.contains(twitterNameKey)) {
			String saved_twitter_name = prefs.getString(twitterNameKey, null);
			String tweetJson = prefs.getString(tweetsKey, null);
			boolean enabled = prefs.getBoolean(enabledKey, true);
			List<Tweet> tweets = null;
			if (tweetJson != null) {
				Type listType = new TypeToken<List<Tweet>>() {}.getType();

				Gson mapper = new Gson();
				tweets = mapper.fromJson(tweetJson, listType);
			}
			long lastId = 1;
			if (tweets != null && tweets.size() > 0) {
				Collections.sort(tweets);
				Collections.reverse(tweets);
				lastId = Collections.max(tweets).getId();
			}
			result = new TwitterMetadata(congressId, saved_twitter_name, enabled, tweets, lastId, TwitterType.TAG);
		} else {
			result = new TwitterMetadata(congressId, twitterName, true, null, 1, TwitterType.TAG);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(tweetsKey, null);
			editor.putBoolean(enabledKey, true);
			editor.putString(twitterNameKey, twitterName);
			editor.putInt(congressIdKey, congressId);
			editor.commit();
		}
		return result;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static TwitterProvider getInstance() {
		if (instance == null) {
			instance = new TwitterProvider();
		}
		return instance;
	}

	/**
	 * True if any info row with infotype.other = 3 is linked to the congress through
	 * congress_info.
	 */
	public static boolean hasTags(Context context, final int congressId, final SQLiteDatabase db) {
		String getInfo = "select io.id from congress c, info io join infotype inf on (io.infotype_id = inf.id) join congress_info ci on (ci.info_id = io.id) where inf.other = 3 and ci.congress_id = c.id and c.id = ?";
		String[] params = {String.valueOf(congressId)};
		AppLog.verbose("TwitterProvider", "QUERY = " + getInfo);

		Cursor cursor = db.rawQuery(getInfo, params);
		// A single matching row is enough for true; the cursor is closed before returning.
		Boolean results = cursor.getCount() > 0 ? true : false;
		AppLog.verbose("TwitterProvider", "Got metadata " + results.toString());
		cursor.close();

		return results;
	}

	/**
	 * Builds a list kept sorted by Tweet's compareTo and adds each tweet only when binarySearch
	 * finds no element that compares equal to it. Input [b, a, b] gives [a, b]. Null or empty
	 * input gives a new empty list.
	 */
	public static List<Tweet> dedupeTweets(List<Tweet> tweets) {
		if (tweets != null && !tweets.isEmpty()) {
			List<Tweet> tempList = new ArrayList<Tweet>();
			for (Tweet t : tweets) {
				int indexInList = Collections.binarySearch(tempList, t);
				if (indexInList < 0) {
					tempList.add(t);
				}
				// Re-sorting after each add keeps the list sorted, which binarySearch requires.
				Collections.sort(tempList);
			}
			return tempList;
		}
		return new ArrayList<Tweet>();
	}

	/**
	 * Returns null when the congress has no channel name and an empty list when the channel is
	 * disabled. Otherwise it returns the cached tweets plus any newer ones fetched when the
	 * network is up. Any exception during the fetch leaves the cache unchanged and returns only
	 * the cached tweets.
	 */
	public List<Tweet> getChannelTweets(final Context context, final int congressId, final SQLiteDatabase db, boolean sortAndDedupe) {
		final String twitterName = getCongressTwitterName(context, congressId, db);

		List<Tweet> result = new ArrayList<Tweet>();
		// The text "null" in any letter case counts as a missing name.
		if ((twitterName == null) || (twitterName.length() == 0) || (twitterName.toLowerCase().equals("null")))
			return null;

		TwitterMetadata savedMeta = loadChannelMetadata(context, congressId, twitterName);
		if (!savedMeta.isEnabled()) {
			return result;
		}

		List<Tweet> savedList = savedMeta.getPosts();
		if (savedList != null && savedList.size() > 0) {
			result.addAll(savedList);
		}

		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// since_id limits the reply to tweets with ids greater than the cached lastId.
				final String htmlContent = getWithBearer(timelineUrl + twitterName + "&since_id=" + savedMeta.getLastId());
				AppLog.verbose("TwitterProvider", htmlContent);
				Type responseType = new TypeToken<List<Tweet>>() {}.getType();
				List<Tweet> tweets = new ArrayList<Tweet>();
				Gson mapper = new Gson();
				// The timeline endpoint returns a bare JSON array, so it is parsed straight into a
				// list.
				tweets = mapper.fromJson(htmlContent, responseType);

				result.addAll(tweets);

				SharedPreferences prefs = context.getSharedPreferences(congressId + "_" + twitterName + channelPrefsSuffix, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				// result already holds the cached tweets, so the stored list grows with each
				// fetch.
				editor.putString(tweetsKey, mapper.toJson(result));
				editor.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns the same null or empty results as getChannelTweets but never uses the network.
	 */
	public List<Tweet> getCachedChannelTweets(final Context context, final int congressId, final SQLiteDatabase db) {
		final String twitterName = getCongressTwitterName(context, congressId, db);

		List<Tweet> result = new ArrayList<Tweet>();
		if ((twitterName == null) || (twitterName.length() == 0) || (twitterName.toLowerCase().equals("null")))
			return null;

		TwitterMetadata savedMeta = loadChannelMetadata(context, congressId, twitterName);
		if (!savedMeta.isEnabled()) {
			return result;
		}

		List<Tweet> savedList = savedMeta.getPosts();
		if (savedList != null) {
			result.addAll(savedList);
		}

		return result;
	}

	/**
	 * Merges the cached and newly searched tweets of every enabled hashtag into one list. toSave
	 * collects only the current tag's tweets and is written back to that tag's file. An exception
	 * skips only that tag's fetch and save; tweets already added stay in result.
	 */
	public List<Tweet> getTagTweets(final Context context, final int congressId, final SQLiteDatabase db, final boolean sortAndDedupe) {
		List<Tweet> result = new ArrayList<Tweet>();
		List<String> hashtagList = getTagDescriptions(context, congressId, db);

		if (hashtagList != null) {

			for (String hashtag : hashtagList) {
				if ((hashtag == null) || (hashtag.length() == 0) || (hashtag.toLowerCase().equals("null")))
					continue;
				List<Tweet> toSave = new ArrayList<Tweet>();
				TwitterMetadata saved_meta = loadTagMetadata(context, congressId, hashtag);
				if (!saved_meta.isEnabled()) {
					continue;
				}
				List<Tweet> saved_list = saved_meta.getPosts();
				if (saved_list != null && saved_list.size() > 0) {
					result.addAll(saved_list);
					toSave.addAll(saved_list);
				}

				if (NetworkUtils.isNetworkAvailable(context)) {
					try {
						// %23 is the URL-encoded '#', so the query searches for the hashtag.
						final String htmlContent = getWithBearer(searchUrl + hashtag + "&since_id=" + saved_meta.getLastId());
						AppLog.verbose("TwitterProvider", htmlContent);
						Gson mapper = new Gson();
						// The search endpoint wraps the tweets in an object, so its statuses list
						// is taken from UserTimeline.
						UserTimeline timelineResponse = mapper.fromJson(htmlContent, UserTimeline.class);
						AppLog.verbose("TwitterProvider", timelineResponse.toString());
						List<Tweet> statuses = timelineResponse.getStatuses();
						// For channel confname the prefix is "RT @confname", so its retweets are
						// dropped before they are added and cached.
						String avoidRting = "RT @" + TwitterProvider.getInstance().getCongressTwitterName(context, congressId, db);
						//remove retweets from congress' channel
						for (Iterator<Tweet> i = statuses.iterator(); i.hasNext(); ) {
							Tweet tweet = i.next();
							if (tweet.getFull_text().startsWith(avoidRting)) {
								// Iterator.remove avoids a ConcurrentModificationException while
								// removing during the loop.
								i.remove();
							}
						}
						result.addAll(statuses);
						toSave.addAll(statuses);

						SharedPreferences prefs = context
								.getSharedPreferences(congressId + "_" + hashtag + tagPrefsSuffix, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();

						editor.putString(tweetsKey, mapper.toJson(toSave));
						editor.commit();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getCachedChannelTweets, it returns an empty list rather than null when there are no
	 * hashtags.
	 */
	public List<Tweet> getCachedTagTweets(final Context context, final int congressId, final SQLiteDatabase db) {
		final List<String> hashtagList = getTagDescriptions(context, congressId, db);

		List<Tweet> result = new ArrayList<Tweet>();
		if (hashtagList == null) {
			return result;
		}

		for (String hashtag : hashtagList) {
			if ((hashtag == null) || (hashtag.length() == 0) || (hashtag.toLowerCase().equals("null")))
				continue;

			TwitterMetadata savedMeta = loadTagMetadata(context, congressId, hashtag);
			if (!savedMeta.isEnabled()) {
				continue;
			}
			List<Tweet> savedList = savedMeta.getPosts();
			if (savedList != null && savedList.size() > 0) {
				result.addAll(savedList);
			}

		}
		return result;
	}

	/**
	 * Lists only sources whose files are already initialised, with no tweets and lastId 1; each
	 * entry shows its stored name and enabled flag.
	 */
	public List<TwitterMetadata> getAllMetadata(Context context, final int congressId, final SQLiteDatabase db) {
		List<TwitterMetadata> metas = new ArrayList<TwitterMetadata>();

		String savedTwitterName = null;
		SharedPreferences prefs;

		savedTwitterName = getCongressTwitterName(context, congressId, db);
		// The channel is looked up only when the congress has a name, which may still be the text
		// "null".
		if (savedTwitterName != null) {
			prefs = context.getSharedPreferences(congressId + "_" + savedTwitterName + channelPrefsSuffix, Context.MODE_PRIVATE);
			if (prefs.contains(twitterNameKey)) {
				String saved_congress_name = prefs.getString(twitterNameKey, null);
				boolean enabled = prefs.getBoolean(enabledKey, true);
				metas.add(new TwitterMetadata(congressId, saved_congress_name, enabled, null, 1, TwitterType.CHANNEL));
			}
		}

		List<String> hashtagList = getTagDescriptions(context, congressId, db);
		if (hashtagList != null) {
			for (String hashtag : hashtagList) {
				prefs = context.getSharedPreferences(congressId + "_" + hashtag + tagPrefsSuffix, Context.MODE_PRIVATE);
				if (prefs.contains(twitterNameKey)) {
					String saved_congress_name = prefs.getString(twitterNameKey, null);
					boolean enabled = prefs.getBoolean(enabledKey, true);
					metas.add(new TwitterMetadata(congressId, saved_congress_name, enabled, null, 1, TwitterType.TAG));
				}
			}
		}
		return metas;
	}

	/**
	 * Returns the first column of the first row, or null when no congress row matches; the column
	 * itself may be null.
	 */
	public String getCongressTwitterName(Context context, int congressId, SQLiteDatabase db) {
		String getTwitter = "select twitter from congress where id = ?";
		String[] params = {String.valueOf(congressId)};
		AppLog.verbose(TwitterProvider.class.getName(), "QUERY = " + getTwitter);

		String twitterName = null;
		Cursor cursor = db.rawQuery(getTwitter, params);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		twitterName = cursor.getString(0);
		cursor.close();
		return twitterName;
	}

	/**
	 * Returns null rather than an empty list when there are no rows, so callers check for null.
	 */
	public List<String> getTagDescriptions(Context context, int congressId, SQLiteDatabase db) {
		String getInfo = "select i.description from information i, info inf,"
				+ " infotype it, congress_info ci, congress c "
				+ "where i.id = inf.information_id and inf.infotype_id = it.id"
				+ " and ci.info_id = inf.id and ci.congress_id = c.id"
				+ " and c.id = ? and it.other = 3";
		String[] params = {String.valueOf(congressId)};
		AppLog.verbose(TwitterProvider.class.getName(), "QUERY = " + getInfo);

		Cursor cursor = db.rawQuery(getInfo, params);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			List<String> elements = new ArrayList<String>();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				elements.add(cursor.getString(0));
				// Stops when the cursor cannot move past the last row.
				if (!cursor.moveToNext()) {
					break;
				}
			}
			cursor.close();
			return elements;
		}
	}

	/**
	 * Writes false only when the file already has enabledKey, so disabling a source that has never
	 * been loaded does nothing, and a later load initialises it as enabled.
	 */
	public synchronized void disable(Context context, int congressId, String twitterName, TwitterType type) {
		SharedPreferences prefs = null;

		switch (type) {
			case CHANNEL:
				prefs = context.getSharedPreferences(congressId + "_" + twitterName + channelPrefsSuffix, Context.MODE_PRIVATE);
				break;
			case TAG:
				prefs = context.getSharedPreferences(congressId + "_" + twitterName + tagPrefsSuffix, Context.MODE_PRIVATE);
				break;
		}

		if (prefs.contains(enabledKey)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(enabledKey, false);
			editor.commit();
		}
	}

	/**
	 * Mirrors disable, writing true only into a file that is already initialised.
	 */
	public synchronized void enable(Context context, int congressId, String twitterName, TwitterType type) {
		SharedPreferences prefs = null;

		switch (type) {
			case CHANNEL:
				prefs = context.getSharedPreferences(congressId + "_" + twitterName + channelPrefsSuffix, Context.MODE_PRIVATE);
				break;
			case TAG:
				prefs = context.getSharedPreferences(congressId + "_" + twitterName + tagPrefsSuffix, Context.MODE_PRIVATE);
				break;
		}

		if (prefs.contains(enabledKey)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(enabledKey, true);
			editor.commit();
		}
	}

}
