// Stand-in for the ads plugin's remote-config listener (not served by any registry here). Own
// code: the stand-in never calls it, as no remote config ever loads.
package com.bestgo.adsplugin.ads.listener;

public interface ConfigListener {
    void onConfigLoaded();
}
