// Stand-in for the ads plugin's recommendation-ad activity (not served by any registry here). Own
// code: the app only checks for it with instanceof; no ad ever shows.
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;

public class RecommendAdActivity extends Activity {
}
