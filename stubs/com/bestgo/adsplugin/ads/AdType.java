// Stand-in for the ads plugin's AdType (not served by any registry here). Own code: the kind of ad
// a state listener is told about; the stand-in never makes one.
package com.bestgo.adsplugin.ads;

public class AdType {
}
