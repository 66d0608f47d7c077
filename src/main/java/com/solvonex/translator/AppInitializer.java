package com.solvonex.translator;

import android.content.Context;

/**
 * Start-up work run by MainActivity. Nothing in the app names any work for it, so start() does
 * nothing.
 */
public class AppInitializer {
    private static AppInitializer instance;

    private AppInitializer() {
    }

    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void start() {
    }
}
