// Stand-in for the ads plugin's ad listener as reached under com.bestgo.adsplugin.ads.c (not
// served by any registry here). Own code: empty callbacks; the stand-in never calls them, as no
// ad ever loads.
package com.bestgo.adsplugin.ads.c;

import com.bestgo.adsplugin.ads.AdItem;

public class AdListenerAdapter {

    public void onAdLoaded(AdItem adItem, int index) {
    }

    public void onAdFailed(AdItem adItem, int index, String message) {
    }

    public void onAdShown(AdItem adItem, int index) {
    }

    public void onAdClicked(AdItem adItem, int index) {
    }

    public void onAdClosed(AdItem adItem, int index) {
    }
}
