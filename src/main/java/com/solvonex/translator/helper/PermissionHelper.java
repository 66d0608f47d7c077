/*
 * Checks and requests the overlay permission. The checks depend only on the API level and the
 * manufacturer string, so no order of calls is needed.
 */
package com.solvonex.translator.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * The "draw over other apps" permission, which exists as a runtime setting from Android 6.0.
 */
public class PermissionHelper {

    public static boolean isOverlayPermissionSupported() {
        // VERSION_CODES.M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Vendor ROMs whose security centre keeps its own switch for drawing over other apps.
     */
    public static boolean isCustomRom() {
        // Locale.ROOT makes lower-casing the same under every device locale; under a Turkish
        // locale, for example, 'I' would otherwise lower-case differently.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // contains is used rather than equals, so a manufacturer string that merely includes one
        // of the five names also matches.
        return manufacturer.contains("xiaomi") || manufacturer.contains("huawei")
                || manufacturer.contains("meizu") || manufacturer.contains("oppo")
                || manufacturer.contains("vivo");
    }

    /**
     * Below Android 6.0 the permission is granted at install, so this is true there.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system screen where the user grants the permission to this app.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The package URI opens this app's own entry rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
