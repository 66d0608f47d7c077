/*
 * Shows a full-screen ad on some of the app's returns to the foreground, counted by watching
 * activity starts and stops. startedActivities counts activities started but not yet stopped. Its
 * move from 0 to 1 marks a foreground entry, and its return to 0 marks the background; both are
 * mirrored in the static isForeground flag. On an entry through an ordinary activity, launchCount
 * goes up and the fifth field of the special config is tried as a rule first, with
 * foreground_count as the fallback. When an ad is loaded, a one-second loading dialog is shown;
 * otherwise one is requested and the count is rolled back.
 */
package com.solvonex.translator.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bestgo.adsplugin.ads.AdType;
import com.bestgo.adsplugin.ads.AdsManager;
import com.bestgo.adsplugin.ads.activity.RecommendAdActivity;
import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.ui.activity.FloatTranslateWindowActivity;
import com.solvonex.translator.ui.activity.FullScreenActivity;
import com.solvonex.translator.ui.activity.WelcomeActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.solvonex.translator.view.AdLoadingDialog;

/**
 * 应用切换到前台后过几次显示一次广告
 */

public class ForegroundAdLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; it is zero exactly
     * when no activity of the app is visible.
     */
    private int startedActivities = 0;
    /**
     * Foreground entries that reached the ad rules; it starts at 0 and is raised before the rules
     * run, so the first such entry is counted as 1.
     */
    private int launchCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(final Activity activity) {

        // Read on every start, with "3" as the default, though it is only used when this start is
        // a foreground entry.
        String foregroundRule = AdsManager.getInstance(activity).getConfig("foreground_count","3");
        if (startedActivities == 0) {
            isForeground = true;
            //  应用从后台切换到前台
            if (activity instanceof WelcomeActivity || activity instanceof FullScreenActivity
                    || activity instanceof AdActivity || activity instanceof RecommendAdActivity) {
                //  欢迎页面的时候、
            } else if (activity instanceof AudienceNetworkActivity || activity instanceof AdActivity
                    || activity instanceof FloatTranslateWindowActivity
                    || activity instanceof WindowWordActivity) {
                //  网页广告
            } else {





                // Installs a listener whose callbacks only pass through to the base
                // AdStateListener methods.
                AdsManager.getInstance(activity).setAdListener(new AdStateListener() {

                    @Override
                    public void onAdLoaded(AdType adType, int i) {
                        super.onAdLoaded(adType, i);
                    }

                    @Override
                    public void onAdLoadFailed(AdType adType, int i, String s) {
                        super.onAdLoadFailed(adType, i, s);
                    }

                    @Override
                    public void onAdOpened(AdType adType, int i) {
                        super.onAdOpened(adType, i);
                    }

                    @Override
                    public void onAdClicked(AdType adType, int i) {
                        super.onAdClicked(adType, i);
                    }

                    @Override
                    public void onAdClosed(AdType adType, int i) {

                        super.onAdClosed(adType, i);


                    }
                });

                launchCount++;
                Log.i("lifecycle", "onActivityStarted: " + launchCount);
                // A special rule that returns true consumes the entry, so foreground_count is not
                // applied as well; the counter must still be raised before returning, or the next
                // stop would bring it below zero.
                if (checkAndShowAd(activity)) {
                    startedActivities++;
                    return;
                }else if (!TextUtils.isEmpty(foregroundRule)){
                    showAdByRule(foregroundRule, activity);
                }



            }
        }

        startedActivities++;

    }

    /**
     * "0" means no ad but still reports the entry as handled, and "1" means an ad on every entry.
     * Any other value n shows an ad when launchCount % n == 1; for example, with "3", entries 1, 4
     * and 7 get an ad.
     */
    private boolean showAdByRule(String rule, Activity activity) {
        if ("0".equals(rule)) {
            return true;
        } else if ("1".equals(rule)) {
            showFullScreenAd(activity);
            return true;
        } else {
            if ((launchCount % Integer.parseInt(rule)) == 1) {
                showFullScreenAd(activity);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the last visible activity stops, the count returns to 0, so the next start is
        // treated as a new foreground entry.
        startedActivities--;
        if (startedActivities == 0) {
            //  应用切换到后台
            isForeground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Static, so other code can read the foreground state without holding this callbacks instance.
     */
    private static boolean isForeground = false;

    public static boolean isForeground() {
        return isForeground;
    }

    private void showFullScreenAd(final Activity activity) {

        // Paying VIP users never see the ad, and launchCount is left as it is.
        if (AppPrefs.isPayVip()) {
            return;
        }


            if (AdsManager.getInstance(activity).isFullAdLoaded()) {
                // Posts the dismissal to the main thread, where the dialog was created and shown.
                final Handler handler = new Handler(Looper.getMainLooper());
                final AdLoadingDialog dialog = new AdLoadingDialog(activity, R.style.CustomDialog);

                        // When AdHelper refuses the ad, its event is still logged, the dialog is
                        // never shown, and the "ad ready" Firebase event below is skipped.
                        if (!AdHelper.isFullAdAllowed(activity)){
                            AdHelper.logAdEvent(activity,"进入全屏");
                            return;
                        }

                        // Showing a dialog over a finishing activity would fail, because its
                        // window is being torn down.
                        if (activity != null && !activity.isFinishing()) {
                            dialog.show();
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    try {
                                        // dismiss can throw IllegalArgumentException when the
                                        // dialog's window is already detached; it is swallowed so
                                        // the event below is still logged.
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }

                                    AdHelper.logAdEvent(activity,"进入全屏");
                                }
                            }
                        }, 1000);
                FirebaseTracker.getInstance(activity).logEvent("应用切换到前台全屏广告", "进入全屏", "广告准备好");
            } else {
                AdHelper.loadFullAd(activity);
                // Rolls the count back so the next entry retries the same slot. With rule "3", a
                // missed ad at count 4 drops the count to 3, and the next entry becomes 4 again.
                launchCount--;
                FirebaseTracker.getInstance(activity).logEvent("应用切换到前台全屏广告", "进入全屏", "广告没准备好");
            }

    }

    /**
     * Applies the fifth comma-separated field of the special config as a rule, and gives its
     * result, so that a rule that took the entry keeps foreground_count from running too. An
     * empty config, or one without a fifth field, is skipped.
     */
    private Boolean checkAndShowAd(Activity activity) {
            if (activity instanceof WelcomeActivity || activity instanceof FullScreenActivity
                    || activity instanceof AdActivity || activity instanceof RecommendAdActivity) {
                //  欢迎页面的时候、
            } else if (activity instanceof AudienceNetworkActivity || activity instanceof AdActivity
                    || activity instanceof FloatTranslateWindowActivity
                    || activity instanceof WindowWordActivity) {
                //  网页广告

            } else {

                String targetConfig = AppPrefs.getSpecialConfig();
                // A config with fewer than five fields falls through to false, so foreground_count
                // decides.
                if (!"".equals(targetConfig) && targetConfig.split(",").length > 4) {
                    final String[] configs = targetConfig.split(",");
                    // For example, "a,b,c,d,0" gives rule "0", which returns true without an ad
                    // and suppresses foreground_count on every entry.
                    return showAdByRule(configs[4], activity);

                }
            }
        return false;
    }
}
