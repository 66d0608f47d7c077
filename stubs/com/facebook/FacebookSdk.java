// Stand-in for the Facebook SDK (not served by any registry here). Own code: keeps the
// application context it was started with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context applicationContext;

    private FacebookSdk() {
    }

    /** The application context given at start (com.facebook.i.a), or null before that. */
    public static Context getApplicationContext() {
        // Null before start here; the Facebook SDK throws instead when it has not been
        // initialized.
        return applicationContext;
    }
}
