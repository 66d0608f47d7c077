// Stand-in for the ads plugin's ad state listener (not served by any registry here). Own code:
// empty callbacks; the stand-in never calls them, as no ad ever loads.
package com.bestgo.adsplugin.ads.listener;

import com.bestgo.adsplugin.ads.AdInfo;
import com.bestgo.adsplugin.ads.AdType;

public class AdStateListener {

    public void onAdLoaded(AdType adType, int index) {
    }

    public void onAdLoadFailed(AdType adType, int index, String message) {
    }

    public void onAdOpened(AdType adType, int index) {
    }

    public void onAdClicked(AdType adType, int index) {
    }

    public void onAdClosed(AdType adType, int index) {
    }

    public void onAdLoaded(AdInfo ad, int index) {
    }

    public void onAdShown(AdInfo ad, int index) {
    }
}
