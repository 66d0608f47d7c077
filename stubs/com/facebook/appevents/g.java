// Stand-in for the Facebook SDK's app-events logger, reached as com.facebook.appevents.g (not
// served by any registry here). Own code: activation goes to the log.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public final class g {
    private g() {
    }

    /** Turns on app-event logging for the application. */
    public static void a(Application application) {
        Log.i("AppEvents", "activate " + application.getPackageName());
    }
}
