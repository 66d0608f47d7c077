package com.solvonex.translator.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Fallback for CustomTabsLauncher.launch when no browser supports Custom Tabs: the page opens in
 * whatever app handles the link.
 */
public class TabsCallbackAdapter {

    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
