// Stand-in for Facebook Audience Network's ad activity (not served by any registry here). Own
// code: the app only checks for it with instanceof; no ad ever shows.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
