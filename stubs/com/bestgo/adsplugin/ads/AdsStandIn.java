// Stand-in for the ads plugin com.bestgo.adsplugin (not served by any registry here). Own code:
// the one ad service behind the plugin's several facades.
package com.bestgo.adsplugin.ads;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * No ad ever shows, and a full-screen ad counts as loaded, and may be shown, only after a test
 * said so through AdsManager.setFullAdLoadedForTest. Remote config holds only what a test set through
 * AdsManager.setConfigForTest; every other read gets the caller's default. Events, page views
 * and user properties go to the log.
 */
final class AdsStandIn {
    private static final String TAG = "AdsPlugin";
    private static final Map<String, String> CONFIG = new HashMap<>();
    private static volatile boolean fullAdLoaded;

    private AdsStandIn() {
    }

    static String getConfig(String key, String defaultValue) {
        synchronized (CONFIG) {
            return CONFIG.containsKey(key) ? CONFIG.get(key) : defaultValue;
        }
    }

    static void setConfig(String key, String value) {
        synchronized (CONFIG) {
            if (value == null) {
                CONFIG.remove(key);
            } else {
                CONFIG.put(key, value);
            }
        }
    }

    static boolean isFullAdLoaded() {
        return fullAdLoaded;
    }

    static void setFullAdLoaded(boolean loaded) {
        fullAdLoaded = loaded;
    }

    static void logEvent(String category, String action) {
        Log.i(TAG, "event " + category + " / " + action);
    }

    static void logPage(String page) {
        Log.i(TAG, "page " + page);
    }

    static void logUserProperty(String key, String value) {
        Log.i(TAG, "user property " + key + "=" + value);
    }
}
