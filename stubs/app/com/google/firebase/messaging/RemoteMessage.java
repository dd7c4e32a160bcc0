// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
// which needs Google Play services and Google's servers. It is built from a data map; the envelope
// fields are read from the map's "from", "google.message_id", "collapse_key", "message_type",
// "google.sent_time", "google.ttl" and "google.to" entries when present.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A received push message: its data payload and envelope fields.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        // Returns the whole map, envelope entries included; Firebase's getData leaves out reserved
        // keys such as from and the google.* entries.
        return data;
    }

    public String getFrom() {
        return data.get("from");
    }

    public String getMessageId() {
        return data.get("google.message_id");
    }

    public String getCollapseKey() {
        return data.get("collapse_key");
    }

    public String getMessageType() {
        return data.get("message_type");
    }

    public long getSentTime() {
        return data.containsKey("google.sent_time") ? Long.parseLong(data.get("google.sent_time")) : 0L;
    }

    public int getTtl() {
        return data.containsKey("google.ttl") ? Integer.parseInt(data.get("google.ttl")) : 0;
    }

    public String getTo() {
        return data.get("google.to");
    }
}
