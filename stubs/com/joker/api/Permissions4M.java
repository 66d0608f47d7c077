// Stand-in for Permissions4M, the runtime-permission library (not served by any registry here).
// Own code: requests permissions through the support library and hands the outcome to the
// activity's <Activity>$$PermissionsProxy or to the listener a fragment passes.
package com.joker.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.joker.api.wrapper.AnnotationWrapper;
import com.joker.api.wrapper.ListenerWrapper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each permission of a request goes in turn, under the request code at the same position: one
 * already held is granted at once; otherwise, when the system says a rationale is due, the
 * proxy's customRationale may take over (returning true ends the request there), or the rationale
 * callback runs and the request goes on; then the system dialog asks, and its result, passed to
 * onRequestPermissionsResult, gives granted or denied and moves on to the next permission.
 * SYSTEM_ALERT_WINDOW is no runtime permission: Settings.canDrawOverlays decides; when it is not
 * held, the rationale step runs (unless the request comes from requestOnRationale) and then the
 * overlay settings page opens, after which the caller checks again on its own.
 */
public class Permissions4M {
    private static final String TAG = "Permissions4M";
    /** The request waiting for the system's answer, per activity or fragment. */
    private static final Map<Object, Request> PENDING = new WeakHashMap<>();

    public static Request get(Activity activity) {
        return new Request(activity, null);
    }

    public static Request get(Fragment fragment) {
        return new Request(null, fragment);
    }

    /** Requests one permission under requestCode. */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        get(activity).requestPermissions(permission).requestCodes(requestCode).request();
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        Request request;
        synchronized (PENDING) {
            request = PENDING.remove(activity);
        }
        if (request == null) {
            request = get(activity);
        }
        request.onResult(requestCode, grantResults);
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, int[] grantResults) {
        Request request;
        synchronized (PENDING) {
            request = PENDING.remove(fragment);
        }
        if (request == null) {
            request = get(fragment);
        }
        request.onResult(requestCode, grantResults);
    }

    /** One request: built by the calls below, sent by request(). */
    public static class Request {
        private final Activity activity;
        private final Fragment fragment;
        private String[] permissions = new String[0];
        private int[] requestCodes = new int[0];
        private ListenerWrapper.PermissionRequestListener listener;
        private boolean onRationale;
        private int index;

        Request(Activity activity, Fragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        public Request requestPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Request requestCodes(int... requestCodes) {
            this.requestCodes = requestCodes;
            return this;
        }

        public Request requestListener(ListenerWrapper.PermissionRequestListener listener) {
            this.listener = listener;
            return this;
        }

        /** The settings page to open; callers pass 0, the permission's own page. */
        public Request requestPageType(int pageType) {
            // The page type is ignored here, and no settings page opens after a denial; in
            // Permissions4M it chooses which settings page is shown.
            return this;
        }

        /** Callers pass false: a denial is final for this request. */
        public Request requestForce(boolean force) {
            // Force is ignored here, so a denial is never asked again; in Permissions4M, true
            // keeps asking after a denial.
            return this;
        }

        /** Asks again after the caller's own rationale: no rationale step this time. */
        public Request requestOnRationale() {
            onRationale = true;
            return this;
        }

        /** Runs the activity proxy's own sequence of requests. */
        public void requestSync() {
            AnnotationWrapper.PermissionsProxy<Activity> proxy = proxy();
            if (proxy != null) {
                proxy.startSyncRequestPermissionsMethod(activity);
            }
        }

        public void request() {
            index = 0;
            next();
        }

        private void next() {
            while (index < permissions.length) {
                String permission = permissions[index];
                int code = requestCodes[Math.min(index, requestCodes.length - 1)];
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    if (canDrawOverlays()) {
                        granted(code);
                        index++;
                        continue;
                    }
                    if (!onRationale && customRationale(code)) {
                        return;
                    }
                    if (!onRationale) {
                        rationale(code);
                    }
                    openOverlaySettings();
                    return;
                }
                if (ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED) {
                    granted(code);
                    index++;
                    continue;
                }
                if (!onRationale && shouldShowRationale(permission)) {
                    if (customRationale(code)) {
                        return;
                    }
                    rationale(code);
                }
                synchronized (PENDING) {
                    PENDING.put(target(), this);
                }
                if (fragment != null) {
                    fragment.requestPermissions(new String[]{permission}, code);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
                }
                return;
            }
        }

        void onResult(int requestCode, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                granted(requestCode);
            } else {
                denied(requestCode);
            }
            if (index < permissions.length) {
                index++;
                next();
            }
        }

        private Object target() {
            return fragment != null ? fragment : activity;
        }

        private Context context() {
            return fragment != null ? fragment.getActivity() : activity;
        }

        private boolean canDrawOverlays() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context());
        }

        private boolean shouldShowRationale(String permission) {
            return fragment != null ? fragment.shouldShowRequestPermissionRationale(permission)
                    : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        private void openOverlaySettings() {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context().getPackageName()));
            if (fragment != null) {
                fragment.startActivity(intent);
            } else {
                activity.startActivity(intent);
            }
        }

        private void granted(int code) {
            if (listener != null) {
                listener.permissionGranted(code);
            } else {
                AnnotationWrapper.PermissionsProxy<Activity> proxy = proxy();
                if (proxy != null) {
                    proxy.granted(activity, code);
                }
            }
        }

        private void denied(int code) {
            if (listener != null) {
                listener.permissionDenied(code);
            } else {
                AnnotationWrapper.PermissionsProxy<Activity> proxy = proxy();
                if (proxy != null) {
                    proxy.denied(activity, code);
                }
            }
        }

        private void rationale(int code) {
            if (listener != null) {
                listener.permissionRationale(code);
            } else {
                AnnotationWrapper.PermissionsProxy<Activity> proxy = proxy();
                if (proxy != null) {
                    proxy.rationale(activity, code);
                }
            }
        }

        private boolean customRationale(int code) {
            if (listener != null) {
                return false;
            }
            AnnotationWrapper.PermissionsProxy<Activity> proxy = proxy();
            return proxy != null && proxy.customRationale(activity, code);
        }

        /** The activity's <ActivityClassName>$$PermissionsProxy, or null without one. */
        @SuppressWarnings("unchecked")
        private AnnotationWrapper.PermissionsProxy<Activity> proxy() {
            // A fragment never gets a proxy here, so without a listener its granted, denied and
            // rationale results reach no one; Permissions4M also serves annotated fragments
            // through their own proxy.
            if (activity == null) {
                return null;
            }
            try {
                return (AnnotationWrapper.PermissionsProxy<Activity>) Class
                        .forName(activity.getClass().getName() + "$$PermissionsProxy").newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                Log.w(TAG, "no permissions proxy for " + activity.getClass().getName(), e);
                return null;
            }
        }
    }
}
