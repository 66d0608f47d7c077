// Stand-in for Firebase Cloud Messaging's topic calls (not served by any registry here). Own code:
// topics are recorded in memory and logged.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Subscribes to the topic. */
    public void a(String topic) {
        // Any topic string is accepted here; Firebase Messaging rejects topic names outside its
        // allowed pattern with IllegalArgumentException.
        topics.add(topic);
        Log.i(TAG, "subscribe " + topic);
    }

    /** Unsubscribes from the topic. */
    public void b(String topic) {
        topics.remove(topic);
        Log.i(TAG, "unsubscribe " + topic);
    }

    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
