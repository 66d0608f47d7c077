// Stand-in for the ads plugin's AdAnalytics (not served by any registry here). Own code: events go
// to the log.
package com.bestgo.adsplugin.ads;

import android.content.Context;

public class AdAnalytics {
    private static final AdAnalytics INSTANCE = new AdAnalytics();

    public static AdAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String category, String action) {
        AdsStandIn.logEvent(category, action);
    }
}
