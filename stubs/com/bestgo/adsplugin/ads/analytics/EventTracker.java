// Stand-in for the ads plugin's event tracker (not served by any registry here). Own code: the
// shape of the tracker the app hands the plugin (AdsHelper.tracker).
package com.bestgo.adsplugin.ads.analytics;

import android.os.Bundle;

public abstract class EventTracker {

    public abstract void logEvent(String category, String action);

    public abstract void logEvent(String category, String key, String value);

    public abstract void logEvent(String category, String key, long value);

    public abstract void logEvent(String eventName, Bundle params);

    public abstract void setUserProperty(String property, String value);
}
