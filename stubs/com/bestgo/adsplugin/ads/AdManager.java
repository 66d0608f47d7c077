// Stand-in for the ads plugin's AdManager (not served by any registry here). Own code: a plain ad
// service in which no ad ever loads.
package com.bestgo.adsplugin.ads;

import android.app.Activity;
import android.content.Context;

import com.bestgo.adsplugin.ads.listener.AdListenerAdapter;

/** Listeners are accepted but never called: no ad ever loads. */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public void attachActivity(Activity activity) {
    }

    public String getConfig(String key, String defaultValue) {
        return AdsStandIn.getConfig(key, defaultValue);
    }

    public void setAdListener(com.bestgo.adsplugin.ads.c.AdListenerAdapter listener) {
    }

    public void addListener(AdListenerAdapter listener) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean isAdReady() {
        return false;
    }

    public void logSource(String source) {
        AdsStandIn.logEvent("source", source);
    }

    public void logIconClick(String icon) {
        AdsStandIn.logEvent("icon click", icon);
    }

    public void logClick(String page, String item) {
        AdsStandIn.logEvent(page, item);
    }

    public void logEvent(String category, String action) {
        AdsStandIn.logEvent(category, action);
    }

    public void trackEvent(String category, String action) {
        AdsStandIn.logEvent(category, action);
    }

    public void logPage(String page) {
        AdsStandIn.logPage(page);
    }

    public void logPageView(String page) {
        AdsStandIn.logPage(page);
    }

    public void trackPage(String page) {
        AdsStandIn.logPage(page);
    }

    public void trackScreen(String screen) {
        AdsStandIn.logPage(screen);
    }
}
