/*
 * Keeps one static lock-screen view and attaches it as a full-screen window through WindowManager.
 * show picks a window type from the overlay permission and the API level. It creates and adds the
 * view when it is missing or detached, and rebuilds it with another type if the permission changed
 * after the last type was chosen. It then makes the view visible and disables a keyguard that has
 * no secure lock. overlayView and windowType are static state shared by every caller.
 * removeOverlay detaches the view and nulls it so the next show builds a new one, while
 * hideOverlay only makes it gone. createOverlay must run before addOverlay, which does nothing
 * while overlayView is null.
 */
package com.solvonex.translator.ui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.solvonex.translator.helper.PermissionHelper;
import com.solvonex.translator.view.screenLock.ScreenLockViewFrameLayout;

public class LockScreenManager {
    private static final String TAG = "a";
    /**
     * Null before the first show and after a successful removeOverlay. A non-null view with no
     * parent is added again by the next show.
     */
    private static ScreenLockViewFrameLayout overlayView = null;
    /**
     * The type the next addOverlay uses. The checks in show compare against it to learn which type
     * the attached view was added with.
     */
    private static int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;


    public static void show(Context context, boolean slide) {
        // A type is chosen only when the view needs attaching. On a custom ROM with permission,
        // API 26+ gets TYPE_APPLICATION_OVERLAY and older APIs get TYPE_SYSTEM_ERROR; without
        // permission it is TYPE_TOAST. A stock ROM follows the same ladder, but its first test is
        // canShowOverlay (Settings.canDrawOverlays on API 23+) while its second still asks
        // PermissionHelper.
        if (overlayView == null || overlayView.getParent() == null) {
            if (PermissionHelper.isCustomRom()) {
                if (PermissionHelper.hasOverlayPermission(context) && Build.VERSION.SDK_INT >= Build
                        .VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else if (PermissionHelper.hasOverlayPermission(context)) {
                    windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (canShowOverlay(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (PermissionHelper.hasOverlayPermission(context)) {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_TOAST;
            }
            // The view is built on the application context, while addOverlay takes its
            // WindowManager from the caller's context.
            createOverlay(context.getApplicationContext());
            addOverlay(context);
        }
        if (overlayView != null) {
            final boolean isCustomRom = PermissionHelper.isCustomRom();
            final boolean hasWindowPermission = PermissionHelper.hasOverlayPermission(context);
            final boolean isOverlay = canShowOverlay(context);
            //手机安全中心授权
            if (isCustomRom && hasWindowPermission || (!isCustomRom && isOverlay)) {
                if (windowType == WindowManager.LayoutParams.TYPE_TOAST) {
                    if (overlayView != null) {
                        removeOverlay(context);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    }
                    createOverlay(context.getApplicationContext());
                    addOverlay(context);
                }
            } else if ((isCustomRom && !hasWindowPermission) || (!isCustomRom &&
                    !isOverlay)) {
                if (windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                    removeOverlay(context);
                    windowType = WindowManager.LayoutParams.TYPE_TOAST;
                    createOverlay(context.getApplicationContext());
                    addOverlay(context);
                }
            }
            // With slide, the pager goes back to item 1 before the view is made visible.
            if (slide) {
                //初始化页面
                overlayView.getScreenViewpager().setCurrentItem(1);
            }
            // Set on every call, which undoes an earlier hideOverlay.
            overlayView.setVisibility(View.VISIBLE);
            // 关闭键盘锁,即去除锁屏界面
            KeyguardManager mKeyguardManager;
            KeyguardManager.KeyguardLock mKeyguardLock;
            // The keyguard is disabled only when isKeyguardLocked returns false. Any exception,
            // for example a SecurityException without the keyguard permission, is printed and show
            // still returns normally.
            try {
                mKeyguardManager = (KeyguardManager) FacebookSdk.getApplicationContext()
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (!isKeyguardLocked(mKeyguardManager)) {
                    mKeyguardLock = mKeyguardManager.newKeyguardLock("LockerReceiver");
                    mKeyguardLock.disableKeyguard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 16+ this returns isKeyguardSecure, which reports whether a secure lock such as a PIN
     * is set, not whether the keyguard is showing right now. Below 16 it returns
     * inKeyguardRestrictedInputMode. Any exception gives false.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static boolean isKeyguardLocked(KeyguardManager keyguardManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return keyguardManager.isKeyguardSecure();
            } else {
                return keyguardManager.inKeyguardRestrictedInputMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Redraws the current view after the selected theme changes; with no view it does nothing.
     */
    public static void resetOverlay() {
        if (overlayView != null) {
            overlayView.refresh();
        }
    }

    /**
     * Hides the view, then detaches it through the given context's WindowManager. The field is
     * nulled only when removeView succeeds. After a failure the old object is kept, and
     * createOverlay reuses it instead of building a new one.
     */
    public static void removeOverlay(Context context) {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(overlayView);
                overlayView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike removeOverlay, the view stays attached and only becomes GONE, so the next show simply
     * makes it visible again. The keyguard is first disabled under the same non-secure rule as in
     * show.
     */
    public static void hideOverlay() {
        if (overlayView != null) {
            // 关闭键盘锁,即去除锁屏界面
            KeyguardManager mKeyguardManager;
            KeyguardManager.KeyguardLock mKeyguardLock;
            try {
                mKeyguardManager = (KeyguardManager) FacebookSdk.getApplicationContext()
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (!isKeyguardLocked(mKeyguardManager)) {
                    mKeyguardLock = mKeyguardManager.newKeyguardLock("LockerReceiver");
                    mKeyguardLock.disableKeyguard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a view only when none exists, so repeated calls keep a single instance. The immersive
     * full-screen flags hide the status and navigation bars while the view is shown.
     */
    private static void createOverlay(Context context) {
        if (overlayView == null) {
            overlayView = new ScreenLockViewFrameLayout(context);
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * If addView throws, the failure is only logged. overlayView stays non-null but has no parent,
     * so the next show tries to add it again.
     */
    @SuppressWarnings("deprecation")
    private static void addOverlay(Context context) {
        if (overlayView != null) {
            // The window fills the screen in the chosen type. FLAG_DISMISS_KEYGUARD lets it appear
            // over a non-secure keyguard, FLAG_DIM_BEHIND dims what lies under it, and the
            // transparent format leaves unpainted areas see-through.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT);
            // The window stays in portrait whatever the device orientation is.
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            lp.gravity = Gravity.CENTER;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.addView(overlayView, lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a custom ROM this defers to PermissionHelper. On a stock ROM, API 23+ uses
     * Settings.canDrawOverlays, and anything lower always returns true.
     */
    public static boolean canShowOverlay(Context context) {
        if (PermissionHelper.isCustomRom()) {
            return PermissionHelper.hasOverlayPermission(context);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(context);
            } else {
                return true;
            }
        }
    }
}
