// Stand-in for Firebase Cloud Messaging's message (not served by any registry here). Own code.
package com.google.firebase.messaging;

import java.util.Map;

/** A data message: its key/value data and the time it was sent (ms since the epoch). */
public class RemoteMessage {
    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The sent time. */
    public long b() {
        return sentTime;
    }
}
