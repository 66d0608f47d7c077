/*
 * Stores one int under a single key; apply updates the in-memory copy at once and writes the file
 * in the background.
 */
package com.solvonex.translator.helper;

import android.content.Context;

/**
 * Lock-screen theme choice, kept in the "lock" preferences file that ScreenLockService reads.
 */
public class LockPrefs {
    private static final String KEY_SELECTED_THEME_ID = "selected_theme_id";

    public static int getNextThemeId(Context context) {
        // Returns the stored value plus one, so with nothing saved it returns 1, and with 4 saved
        // it returns 5.
        return context.getSharedPreferences("lock", Context.MODE_PRIVATE).getInt(KEY_SELECTED_THEME_ID, 0) + 1;
    }

    public static void setSelectedThemeId(Context context, int themeId) {
        context.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putInt(KEY_SELECTED_THEME_ID, themeId).apply();
    }
}
