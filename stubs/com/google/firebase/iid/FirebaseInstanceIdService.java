// Stand-in for Firebase's instance id service (not served by any registry here). Own code: a
// plain Service that the app's instance id service extends.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the token changes; nothing to do here. */
    public void onTokenRefresh() {
    }
}
