package com.solvonex.translator.helper;

import android.os.SystemClock;

public class ClickGuard {
    private static long lastClickTime;

    /**
     * One static timestamp is shared by all callers. A click within 500 ms of the last accepted
     * one is rejected and does not extend the window.
     */
    public static boolean isRapidClick() {
        long nowTime = SystemClock.elapsedRealtime();
        if ((nowTime - lastClickTime) > 500) {
            lastClickTime = nowTime;
            return false;
        } else {
            return true;
        }
    }
}
