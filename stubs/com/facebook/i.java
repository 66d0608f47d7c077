// Stand-in for the Facebook SDK's start call, reached as com.facebook.i (not served by any
// registry here). Own code.
package com.facebook;

import android.content.Context;

public final class i {
    private i() {
    }

    /** Starts the SDK: keeps the application context. */
    public static void a(Context context) {
        FacebookSdk.applicationContext = context.getApplicationContext();
    }
}
