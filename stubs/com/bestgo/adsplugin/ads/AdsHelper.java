// Stand-in for the ads plugin's AdsHelper (not served by any registry here). Own code: a plain ad
// service in which no ad ever loads.
package com.bestgo.adsplugin.ads;

import android.content.Context;
import android.util.Log;

import com.bestgo.adsplugin.ads.analytics.EventTracker;

public class AdsHelper {
    /** The tracker the app hands the plugin for its own events. */
    public static EventTracker tracker;
    private static final AdsHelper INSTANCE = new AdsHelper();

    public static AdsHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        Log.i("AdsPlugin", "app key " + appKey);
    }

    public String getConfigValue(String key, String defaultValue) {
        return AdsStandIn.getConfig(key, defaultValue);
    }

    public void trackScreen(String screen) {
        AdsStandIn.logPage(screen);
    }
}
