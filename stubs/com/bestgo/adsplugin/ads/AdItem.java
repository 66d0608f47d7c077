// Stand-in for the ads plugin's AdItem (not served by any registry here). Own code: the ad a
// listener is told about; the stand-in never makes one.
package com.bestgo.adsplugin.ads;

public class AdItem {
    private int type;

    public int getType() {
        return type;
    }
}
