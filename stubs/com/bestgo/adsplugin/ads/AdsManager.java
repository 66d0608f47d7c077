// Stand-in for the ads plugin's AdsManager (not served by any registry here). Own code: a plain
// ad service in which no ad shows, and a full-screen ad loads only when a test says so.
package com.bestgo.adsplugin.ads;

import android.content.Context;

import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.bestgo.adsplugin.ads.listener.ConfigListener;
import com.bestgo.adsplugin.ads.listener.PopupAdListener;

/** Listeners are accepted but never called: no ad shows and no remote config loads. */
public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Test hook: the remote-config value every facade of the plugin returns for key; null removes
     * it again, so the callers' defaults apply.
     */
    public static void setConfigForTest(String key, String value) {
        AdsStandIn.setConfig(key, value);
    }

    /** Test hook: whether a full-screen ad counts as loaded (as if the ad network had sent one). */
    public static void setFullAdLoadedForTest(boolean loaded) {
        AdsStandIn.setFullAdLoaded(loaded);
    }

    public String getConfig(String key, String defaultValue) {
        return AdsStandIn.getConfig(key, defaultValue);
    }

    public void logScreen(String screen) {
        AdsStandIn.logPage(screen);
    }

    public void logEvent(String category, String action) {
        AdsStandIn.logEvent(category, action);
    }

    public void setUserProperty(String key, String value) {
        AdsStandIn.logUserProperty(key, value);
    }

    public void setAdListener(AdStateListener listener) {
    }

    public void addAdStateListener(AdStateListener listener) {
    }

    public void setConfigListener(ConfigListener listener) {
    }

    public void setPopupAdListener(PopupAdListener listener) {
    }

    public boolean isFullAdLoaded() {
        return AdsStandIn.isFullAdLoaded();
    }

    public boolean isFullAdReady() {
        return false;
    }

    public boolean canShowFullAd() {
        return false;
    }
}
