/*
 * Declares one static entry point whose body is empty, so calling it has no effect.
 */
package com.solvonex.translator.helper;

import android.content.Context;

/**
 * Fetches the lock-screen theme list. The app names no theme server and keeps no theme list, so
 * there is nothing to fetch.
 */
public class ThemeListDownloader {

    public static void downloadThemeList(Context context) {
    }
}
