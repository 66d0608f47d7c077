package com.solvonex.translator.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

/**
 * Opens pages in a Custom Tab of the browser that supports them, or through the fallback when no
 * such browser is installed. bind connects to that browser's service so getSession can hand out a
 * session; until the connection is up getSession returns null.
 */
public class CustomTabsLauncher {

    private CustomTabsClient client;
    private CustomTabsSession session;

    public static void launch(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                              TabsCallbackAdapter fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public void bind(Activity activity) {
        if (client != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(activity, packageName, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client = tabsClient;
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
                session = null;
            }
        });
    }

    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }
        return session;
    }

    /**
     * Marks a screen that opens Custom Tabs. It has no callbacks.
     */
    public interface TabsListener {
    }
}
