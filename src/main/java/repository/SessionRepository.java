/*
 * Offers a single read: it opens the congress's message file, parses the stored JSON list with
 * Gson and returns it as stored, without sorting it again.
 */
package repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

/**
 * Reads the push messages stored for a congress. The messaging service saves each message with
 * {@link DetailedPushMessage#save(Context)} into the preferences file "MSG" + channel, where the
 * channel is "ID" + congress id, as one sorted JSON list under the key "messages".
 */
public class SessionRepository {

	/**
	 * Created eagerly; the private constructor below keeps it the only instance.
	 */
	public static final SessionRepository instance = new SessionRepository();

	private SessionRepository() {
	}

	/**
	 * The stored messages in stored order, or null when none were received for the congress.
	 */
	public List<DetailedPushMessage> getPushMessages(Context context, int congressId) {
		// Concatenates to, for example, "MSGID12" for congress 12, which must match the file name
		// the messaging service writes.
		SharedPreferences prefs = context.getSharedPreferences("MSG" + "ID" + congressId, Context.MODE_PRIVATE);
		String json = prefs.getString("messages", null);
		if (json == null) {
			return null;
		}
		// An anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// DetailedPushMessage objects instead of maps.
		Type type = new TypeToken<List<DetailedPushMessage>>() {
		}.getType();
		return new Gson().fromJson(json, type);
	}
}
