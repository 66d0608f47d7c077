/*
 * Runs as a started, unbound service that opens the floating translate ball. Each start command
 * first collapses the status-bar panel through reflection. It then checks overlay permission
 * through LockScreenManager. Without permission, it opens MainActivity with a request action. With
 * permission, it shows the FloatTranslateBall singleton if it is not already showing and logs the
 * opening.
 */
package com.solvonex.translator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.ui.LockScreenManager;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.view.FloatTranslateBall;

import java.lang.reflect.Method;

public class FloatingButtonTranslateService extends Service {

    /**
     * Holds the FloatTranslateBall singleton fetched again on every start command, so it only
     * mirrors the last instance returned.
     */
    private FloatTranslateBall floatingWindow;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService
        // and onStartCommand.
        return null;
    }

    /**
     * Looks up the hidden StatusBarManager class by name and calls its collapse method
     * reflectively on the "statusbar" system service object; it does nothing when that service is
     * absent.
     */
    public void collapseStatusBar(Context context) {
        Object statusBarService = context.getSystemService("statusbar");

        if (statusBarService == null) return;

        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method collapse;

            // The method name depends on the platform level: collapse up to JELLY_BEAN (API 16),
            // collapsePanels on later releases.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusbarManager.getMethod("collapse");
            } else {
                collapse = statusbarManager.getMethod("collapsePanels");
            }

            collapse.setAccessible(true);

            collapse.invoke(statusBarService);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Collapsing first pulls the status-bar shade away, so the permission screen or the ball
        // is visible once it appears.
        collapseStatusBar(this);
        floatingWindow = FloatTranslateBall.getInstance(this);

        //没有悬浮窗权限申请悬浮窗权限
        if (!LockScreenManager.canShowOverlay(this)) {
            requestFloatWindowPermission();
        } else if (!floatingWindow.isShowing()) {
            floatingWindow.show();
            com.bestgo.adsplugin.ads.a_2.a(getApplication()).b("通知栏","浮点");
            FirebaseTracker.getInstance(this).logEvent("点击通知栏打开小悬浮窗按钮","小悬浮窗成功打开");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * MainActivity receives the extra action "request_float_window_permission" and is expected to
     * handle the permission request.
     */
    public void requestFloatWindowPermission() {
        Intent toLaunchIntent = new Intent(this, MainActivity.class);
        toLaunchIntent.putExtra("action", "request_float_window_permission");
        toLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required because a Service context has no activity task to
        // launch into; CLEAR_TOP reuses an existing MainActivity at the top of the stack.
        toLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(toLaunchIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
