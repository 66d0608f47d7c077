// Stand-in for the ads plugin's popup-ad listener (not served by any registry here). Own code: the
// stand-in never calls it, as no ad ever shows.
package com.bestgo.adsplugin.ads.listener;

public interface PopupAdListener {
    void onAdPopup();
}
