// Stand-in for Crashlytics (not served by any registry here). Own code: logged exceptions go to
// the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only writes to the local log; Crashlytics itself records the throwable as a non-fatal
        // report.
        Log.e("Crashlytics", "logException", throwable);
    }
}
