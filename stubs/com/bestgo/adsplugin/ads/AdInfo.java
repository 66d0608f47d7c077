// Stand-in for the ads plugin's AdInfo (not served by any registry here). Own code: the ad a state
// listener is told about; the stand-in never makes one.
package com.bestgo.adsplugin.ads;

public class AdInfo {
    private int type;

    public int getType() {
        return type;
    }
}
