// Stand-in for Google Mobile Ads' ad activity (not served by any registry here). Own code: the app
// only checks for it with instanceof; no ad ever shows.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
