/*
 * Reports whether the device has an active network, returning false for a null context instead of
 * using it.
 */
package com.solvonex.translator.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();

            // Any non-null active network counts as available; its connected state is not checked.
            return info != null;
        } else {
            return false;
        }
    }
}
