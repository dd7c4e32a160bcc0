/*
 * Reads and saves the chat nickname through the chat settings store, and supplies the pattern a
 * nickname must match.
 */
package account.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import app.prefs.PreferencesStore;

public class UserPrefs {
	
	public static String getNickname(Context cxt) {
		SharedPreferences settings = PreferencesStore.getChatSettings(cxt);
		if (settings != null)
			return settings.getString("user_nickname", null);
		else
			return null;
	}
	
	public static void setNickname(Context cxt, String nickname) {
		PreferencesStore.getChatSettings(cxt);
		PreferencesStore.saveNickname(cxt,nickname);
	}
	
	public static Pattern getNicknamePattern() {
		// Needs three or more characters and no quote of either kind: "Bob" matches, "Al" and
		// "O'Neil" fail.
		return Pattern.compile("[^'\"]{3}[^'\"]*");
	}
}
