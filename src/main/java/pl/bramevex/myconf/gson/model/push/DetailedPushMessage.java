/*
 * Extends a base push message with a channel and a status, and stores each message in Android
 * shared preferences as a JSON list per channel, kept sorted by the base message ordering.
 */
package pl.bramevex.myconf.gson.model.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedPushMessage extends BasePushMessage {
    private String channel;
    private String status;

    public DetailedPushMessage(BasePushMessage basePushMessage, String channel) {
        super(basePushMessage.getId(), basePushMessage.getTimestamp(), basePushMessage.getMessage(), basePushMessage.getTitle(), basePushMessage.getMessageType());
        this.channel = channel;
    }

    private String getChannel() {
        return this.channel;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void save(Context context) {
        // Each channel has its own preferences file, so channel news uses the file MSGnews, with
        // the whole list held under the key messages.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MSG" + getChannel(), Context.MODE_PRIVATE);
        Type type = new TypeToken<List<DetailedPushMessage>>() {
        }.getType();
        String string = sharedPreferences.getString("messages", (String) null);
        ArrayList groupMessages = (ArrayList) (string != null ? new Gson().fromJson(string, type) : null);
        if (groupMessages == null) {
            groupMessages = new ArrayList();
        }
        // The status is set before serialising, so every message this call writes is stored as
        // NEW.
        setStatus("NEW");
        // binarySearch needs a sorted list with comparable elements. A message equal to one
        // already stored is neither added nor written; otherwise the list is re-sorted and
        // committed synchronously.
        if (Collections.binarySearch(groupMessages, this) < 0) {
            groupMessages.add(this);
            Collections.sort(groupMessages);
            sharedPreferences.edit().putString("messages", new Gson().toJson(groupMessages)).commit();
        }
    }

    public DetailedPushMessage(String id, Long timestamp, String title, String message, String messageType, String channel) {
        super(id, timestamp, message, title, messageType);
        this.channel = channel;
    }
}
