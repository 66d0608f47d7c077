// Stand-in for the ads plugin's manager, reached as com.bestgo.adsplugin.ads.a_2 (not served by
// any registry here). Own code: a plain ad service in which no ad shows, and a full-screen ad loads
// only when a test says so.
package com.bestgo.adsplugin.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class a_2 {
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context context) {
        return new a_2(context.getApplicationContext());
    }

    /** Remote config: the value a test set, else the default. */
    public String a(String key, String defaultValue) {
        return AdsStandIn.getConfig(key, defaultValue);
    }

    /** Event. */
    public void b(String category, String action) {
        AdsStandIn.logEvent(category, action);
    }

    /** Page view. */
    public void d(String page) {
        AdsStandIn.logPage(page);
    }

    /** Loads the ad of a place; none ever loads. */
    public void a(int place) {
    }

    /** Shows the ad of a place in parent; there is none, so parent stays as it is. */
    public void a(int place, FrameLayout parent, FrameLayout.LayoutParams layoutParams, String tag) {
    }

    /** Shows the full-screen ad of a placement; there is none. */
    public void b(String placement) {
        AdsStandIn.logEvent("full ad", placement);
    }

    /** Shows the banner; there is none. */
    public void r() {
    }

    /** Shows the native ad; there is none. */
    public void q() {
    }

    /** Loads the full-screen ad; none ever loads. */
    public void s() {
    }

    /** The native ad view: an empty frame, taking no room, as no ad loads. */
    public View n() {
        return new FrameLayout(context);
    }

    /** Whether the full-screen ad is loaded. */
    public boolean o() {
        return AdsStandIn.isFullAdLoaded();
    }

    /** Whether a full-screen ad may be shown now: as o(), once one has loaded. */
    public boolean v() {
        return AdsStandIn.isFullAdLoaded();
    }
}
