// Stand-in for Firebase Cloud Messaging's service (not served by any registry here). Own code: a
// plain Service that the app's messaging service extends.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each message; nothing to do here. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
