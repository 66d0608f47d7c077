// Stand-in for Firebase's instance id (not served by any registry here). Own code: the token is
// made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * A new token for each process here; Firebase keeps its token across launches.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token. */
    public String c() {
        return token;
    }
}
