// Stand-in for the ads plugin's activity callback (not served by any registry here). Own code.
package com.bestgo.adsplugin.ads.activity;

/** Implemented by an activity that may ask the plugin to skip its ad. */
public interface AdActivityCallback {
    boolean shouldSkipAd();
}
