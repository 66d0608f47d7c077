package com.solvonex.translator;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bestgo.adsplugin.ads.analytics.EventTracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker extends EventTracker {
    /**
     * The first context passed to getInstance is kept; contexts passed to later calls are ignored.
     */
    private static FirebaseTracker instance;
    private FirebaseAnalytics analytics;
    private Context context;

    public FirebaseTracker(Context context) {
        this.context = context;
    }


    public static FirebaseTracker getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseTracker(context);
        return instance;
    }

    /**
     * If getInstance throws, analytics stays null and is tried again on the next call.
     */
    private FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            try {
                analytics = FirebaseAnalytics.getInstance(context);
            } catch (Exception e) {
            }
        }
        return analytics;
    }

    @Override
    public void logEvent(String category, String action) {
        // Reads the shared instance rather than this object, so every tracker logs through one
        // FirebaseAnalytics.
        FirebaseAnalytics analytics = instance.getAnalytics();
        Bundle params = new Bundle();
        params.putString("action", truncate(action));
        analytics.logEvent(sanitizeEventName(category), params);
    }

    @Override
    public void logEvent(String category, String key, String value) {
        FirebaseAnalytics analytics = instance.getAnalytics();
        Bundle params = new Bundle();
        params.putString(sanitizeEventName(key), truncate(value));
        analytics.logEvent(sanitizeEventName(category), params);
    }

    @Override
    public void logEvent(String category, String key, long value) {
        FirebaseAnalytics analytics = instance.getAnalytics();
        Bundle params = new Bundle();
        params.putLong(sanitizeEventName(key), value);
        analytics.logEvent(sanitizeEventName(category), params);
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        FirebaseAnalytics analytics = instance.getAnalytics();
        analytics.logEvent(sanitizeEventName(eventName), params);
    }

    /**
     * Keeps at most the first 100 characters; null or empty text is returned as is.
     */
    private String truncate(String text) {
        if (!TextUtils.isEmpty(text) && text.length() > 100)
            return text.substring(0, 100);
        return text;
    }

    /**
     * Makes the name start with a letter, cuts it to 40 characters, then turns every other
     * character into '_'. For example, "1-a b" becomes "K1-a b" and then "K1_a_b".
     */
    private String sanitizeEventName(String name) {
        if (!TextUtils.isEmpty(name)) {
            if (!Character.isLetter(name.charAt(0))) {
                // The prefix is added before the cut, so the result is never longer than 40
                // characters.
                name = "K" + name;
            }

            if (name.length() > 40)
                name = name.substring(0, 40);

            for (int i = 0; i < name.length(); i++) {
                if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_') {
                    // replace changes every occurrence of that character, not just the one at
                    // index i.
                    name = name.replace(name.charAt(i), '_');
                }
            }
        }
        return name;
    }

    @Override
    public void setUserProperty(String property, String value) {
        FirebaseAnalytics analytics = instance.getAnalytics();
        analytics.setUserProperty(property, value);
    }

    public void fetchAppInstanceId(final IdCallback callback) {
        FirebaseAnalytics analytics = FirebaseTracker.instance.getAnalytics();
        analytics.getAppInstanceId().a(new com.google.android.gms.b.a_2<String>() {
            @Override
            public void a(@NonNull com.google.android.gms.b.c_2<String> task) {
                if (callback != null) {
                    try {
                        callback.onResult(task.b());
                    } catch (com.google.android.gms.b.b_2 e) {
                        // When reading the result throws, the callback gets "" instead, so a
                        // failed lookup still calls it once.
                        callback.onResult("");
                    }
                }
            }
        });
    }

    public interface IdCallback {
        void onResult(String id);
    }
}
