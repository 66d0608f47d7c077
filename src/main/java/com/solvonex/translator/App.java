package com.solvonex.translator;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.b.a.c.d;
import com.b.a.i.e;
import com.bestgo.adsplugin.ads.AdsHelper;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.g;
import com.facebook.i;
import com.google.gson.Gson;
import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.DeviceInfo;
import com.solvonex.translator.model.IpJson;

import java.util.Locale;

/**
 * Holds the running Application in a static field that other code reads through getInstance(); it
 * is set at the start of onCreate.
 */
public class App extends Application {
    private static App instance;

    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This needs the base context attached, so it must come after super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because the callbacks below use the static instance.
        instance = this;

        // Registered before any activity starts, so the first activity's lifecycle is also seen.
        registerActivityLifecycleCallbacks(new ForegroundAdLifecycle());

        getSharedPreferences("settings", MODE_PRIVATE);
        initSdks();
        c.a.a.a.c_2.a(new c.a.a.a.c_2.a_2(this).a(new Crashlytics()).a());
        com.b.a.a_2.a().a(this);

        // The id is fetched only once. If the fetch fails, the callback gets "" and a random
        // 32-character id is stored instead.
        if (TextUtils.isEmpty(AppPrefs.getUserSingleId())) {
            FirebaseTracker.getInstance(this).fetchAppInstanceId(new FirebaseTracker.IdCallback() {
                @Override
                public void onResult(String id) {
                    if (TextUtils.isEmpty(id))
                        AppPrefs.setUserSingleId(DeviceInfo.generateRandomString(32));
                    else
                        AppPrefs.setUserSingleId(id.toLowerCase());
                }
            });
        }
        // Lets AdsHelper report its events through the same Firebase tracker.
        AdsHelper.tracker = FirebaseTracker.getInstance(getApplicationContext());
        AdsHelper.getInstance(getApplicationContext()).setAppKey("YOUR_APP_KEY");

        // Takes the major version, e.g. "8.1.0" gives "8" and "10" stays "10"; the event names are
        // built from it.
        String version = Build.VERSION.RELEASE;
        String major = version;
        if (version.contains(".")) {
            int end = version.indexOf(".", 0);
            major = version.substring(0, end);
        }
        if (!TextUtils.isEmpty(major)) {
            int major_int = Integer.parseInt(major);
            FirebaseTracker.getInstance(App.this).logEvent("\u7ef4\u5ea6_\u7cfb\u7edf_" + major_int, version);
            if (major_int >= 5) {
                FirebaseTracker.getInstance(App.this).logEvent("\u7ef4\u5ea6_\u7cfb\u7edf_5\u53ca\u4ee5\u4e0a", version);
            }
        }

        com.b.a.a_2.a("http://ip-api.com/json")
                .execute(new d() {
                    @Override
                    public void c(e<String> response) {
                        final String body = response.d();
                        if (!TextUtils.isEmpty(body)) {
                            Gson gson = new Gson();
                            try {
                                IpJson json = gson.fromJson(body, IpJson.class);
                                if (json != null) {
                                    final String country = json.getCountry();
                                    // Runs before the rule lists, which are read from the same
                                    // AdsHelper config.
                                    applyCountryLocale(country);
                                    String config = AdsHelper.getInstance(instance).getConfigValue("country_language", "");
                                    // Priority 0 reads "country_language" and priority 1 reads
                                    // "country_language_7".
                                    applyLanguageRules(country, config, 0);
                                    String config7 = AdsHelper.getInstance(instance).getConfigValue("country_language_7", "");
                                    applyLanguageRules(country, config7, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void applyCountryLocale(String country) {
        String version = Build.VERSION.RELEASE;
        String major = version;
        int end = version.indexOf(".", 0);
        if (end >= 0) {
            major = version.substring(0, end);
        }
        String language = Locale.getDefault().getLanguage();
        // Keys are tried from most to least specific, e.g. country "US", major "9" and language
        // "en" give "US_9_en", "US_9", "US_en", "9_en", "US", "9", "en".
        String[] keys = new String[7];
        keys[0] = country + "_" + major + "_" + language;
        keys[1] = country + "_" + major;
        keys[2] = country + "_" + language;
        keys[3] = major + "_" + language;
        keys[4] = country;
        keys[5] = major;
        keys[6] = language;
        // most specific key first; the first non-empty value wins
        for (int i = 0; i < keys.length; i++) {
            String c = AdsHelper.getInstance(this).getConfigValue(keys[i], "");
            if (!"".equals(c)) {
                AppPrefs.setSpecialConfig(c);
                break;
            } else {
                // Each miss clears the stored value, so if no key matches, the special config ends
                // up empty.
                AppPrefs.setSpecialConfig("");
            }
        }
    }


    /**
     * @param priority 0高广告展示率_高留存，1高7日价值
     */
    private void applyLanguageRules(String country, String config, int priority) {
        // Expects entries like "US:en-us,es-us|BR:pt-br,pt-pt" separated by "|"; an empty config
        // does nothing.
        if (!TextUtils.isEmpty(config)) {
            if (config.contains("|")) {
                String[] split = config.split("\\|");
                for (String s : split) {
                    applyRuleForLocale(country, s, priority);
                }
            } else {
                applyRuleForLocale(country, config, priority);
            }
        }
    }

    private void applyRuleForLocale(String country, String config, int priority) {
        if (config.contains(":")) {
            String[] split = config.split("\\:");
            if (split.length == 2) {
                String regex = split[0];
                String languages = split[1];
                if (!TextUtils.isEmpty(regex) && regex.equalsIgnoreCase(country)) {
                    Locale current;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        current = LocaleList.getDefault().get(0);
                    } else {
                        current = Locale.getDefault();
                    }
                    // Builds the device tag as language plus lowercased country, e.g. "en-us",
                    // which is compared with the list ignoring case.
                    String currentTag = current.getLanguage() + "-" + current.getCountry().toLowerCase();
                    // A language list is only checked when it contains a comma, so "US:en-us" on
                    // its own logs nothing.
                    if (!TextUtils.isEmpty(currentTag) && !TextUtils.isEmpty(languages) && languages.contains(",")) {
                        String[] langs = languages.split(",");
                        for (String lang : langs) {
                            if (currentTag.equalsIgnoreCase(lang)) {
                                if (priority == 1) {
                                    FirebaseTracker.getInstance(instance).logEvent("\u7ef4\u5ea6_\u9ad87\u65e5\u4ef7\u503c", country, currentTag);
                                } else if (priority == 0) {
                                    FirebaseTracker.getInstance(instance).logEvent("\u7ef4\u5ea6_\u9ad8\u5e7f\u544a\u5c55\u793a\u7387_\u9ad8\u7559\u5b58", country, currentTag);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void initSdks() {
        i.a(getApplicationContext());
        g.a(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.gc();
        System.runFinalization();
    }
}
