/*
 * Shows the full-screen lock overlay through LockScreenManager when the screen turns off or on,
 * but only while AppPrefs.isLock() is true. onCreate registers screenReceiver. onDestroy
 * unregisters it and removes the overlay, so the receiver lives as long as the service. The
 * receiver keeps the lockShow flag between broadcasts: a screen-off that shows the overlay sets
 * it, and the next screen-on sees it set, skips showing again and clears it. Each show sends a
 * local "lock_screen" broadcast, and in random mode it also advances the selected theme and
 * refreshes the overlay.
 */
package com.solvonex.translator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.LockPrefs;
import com.solvonex.translator.ui.LockScreenManager;

public class ScreenLockService extends Service{
    /**
     * True from a screen-off that showed the overlay until the next screen-on, which reads it and
     * then clears it, so one lock cycle shows the overlay only once.
     */
    private boolean lockShow = false;
    /**
     * Opened in onCreate from the "lock" file. Both show flags read from it default to true, so a
     * missing key counts as enabled.
     */
    private SharedPreferences preferences;
    private Handler handler;

    public ScreenLockService() {
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("锁屏广播注销","service create");
        super.onCreate();
        preferences = getSharedPreferences("lock", MODE_PRIVATE);
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts reach only receivers registered at runtime, so this receiver is
        // registered here, once per service instance, and not in the manifest.
        registerReceiver(screenReceiver, screenStatusIF);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps Service's default start mode; all the work happens in the receiver, not here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate.
        unregisterReceiver(screenReceiver);
        // Taking the overlay down here means it doesn't stay on screen after its listener is gone.
        LockScreenManager.removeOverlay(this);
        Log.e("锁屏广播注销","service destroy");
    }

    /**
     * Created with the service, so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppPrefs.isLock()) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // If either flag is true, the overlay is shown with slide set, which puts the lock
                // pager on item 1. The same intent object, with its action rewritten, is then
                // forwarded as a local broadcast.
                if (preferences.getBoolean("show_lock_screen", true) ||
                        preferences.getBoolean("show_lock_screen_random", true)) {
                    LockScreenManager.show(context,true);
                    intent.setAction("lock_screen");
                    LocalBroadcastManager.getInstance(ScreenLockService.this).sendBroadcast(intent);
                    lockShow = true;
                }
                // Random mode sends "lock_screen" a second time. It then stores LockPrefs' next
                // theme id as the selected one and calls resetOverlay so the view redraws in that
                // theme. For example, with only the random flag true, the block above shows the
                // overlay, and this block resends the broadcast and switches the theme.
                if (preferences.getBoolean("show_lock_screen_random", true)) {
                    // The action was renamed above when the overlay was shown.
                    if (intent.getAction().equals("lock_screen")) {
                        intent.setAction("lock_screen");
                        LocalBroadcastManager.getInstance(ScreenLockService.this).sendBroadcast(intent);
                        LockPrefs.setSelectedThemeId(getApplicationContext(),LockPrefs.getNextThemeId(getApplicationContext()));
                        LockScreenManager.resetOverlay();
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Runs only if no screen-off since the last screen-on showed the overlay. Here the
                // broadcast is sent before show, the reverse of the screen-off order.
                if (!lockShow) {
                    if (preferences.getBoolean("show_lock_screen", true) ||
                            preferences.getBoolean("show_lock_screen_random", true)) {
                        intent.setAction("lock_screen");
                        LocalBroadcastManager.getInstance(ScreenLockService.this).sendBroadcast(intent);
                        LockScreenManager.show(context,true);
                        lockShow = true;
                    }
                    if (preferences.getBoolean("show_lock_screen_random", true)) {
                        // The action was renamed above when the overlay was shown.
                        if (intent.getAction().equals("lock_screen")) {
                            // On this path the theme is advanced and the overlay refreshed before
                            // the local broadcast goes out.
                            LockPrefs.setSelectedThemeId(getApplicationContext(),LockPrefs.getNextThemeId(getApplicationContext()));
                            System.out.println("LightDetectService.onReceive>>>>>>重新赋值"+LockPrefs.getNextThemeId
                                    (getApplicationContext()));
                            LockScreenManager.resetOverlay();
                            intent.setAction("lock_screen");
                            LocalBroadcastManager.getInstance(ScreenLockService.this).sendBroadcast(intent);
                        }
                    }
                }
                // Cleared on every screen-on that gets past the isLock check, so the next
                // screen-off starts a fresh cycle.
                lockShow = false;
                // Logged on every such screen-on, whether or not this broadcast showed the
                // overlay.
                FirebaseTracker.getInstance(getApplicationContext()).logEvent("锁屏界面", "出现锁屏");
            }
        }
    };
}
