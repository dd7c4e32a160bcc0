// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
// which needs Google Play services and Google's servers. It keeps the topics the app subscribes to
// in this process; no message ever comes from a server.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Topic subscriptions of this process, held in memory.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Void and memory only; Firebase returns a Task and subscribes on the server.
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
