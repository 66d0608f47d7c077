package com.solvonex.translator.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bestgo.adsplugin.ads.a_2;

import java.util.Random;

public class AdHelper {
    /**
     * Every ad call in this class is skipped for VIP users, so callers need no VIP check of their
     * own.
     */
    public static void showInterstitial(Context context , int place){
        if(!AppPrefs.isPayVip())
            a_2.a(context).a(place);
    }
    public static void showBanner(Context context){
        if(!AppPrefs.isPayVip())
            a_2.a(context).r();
    }
    public static void showNativeAd(Context context){
        if(!AppPrefs.isPayVip())
            a_2.a(context).q();
    }
    public static void loadFullAd(Context context){
        if(!AppPrefs.isPayVip())
            a_2.a(context).s();
    }
    public static void hideAdAt(Context context , int place){
        if(!AppPrefs.isPayVip())
            a_2.a(context).s();
    }
    /**
     * When layoutParams is null, a full-width, wrap-content, centered layout is used. The parent
     * is cleared first, so it ends up with at most the one view added here.
     */
    public static void showBannerIn(Context context , int place , FrameLayout parent , FrameLayout.LayoutParams layoutParams , String tag , boolean useNativeView){
        if(!AppPrefs.isPayVip()){
            a_2.a(context).a(place);
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
            }
            parent.removeAllViews();
            if (useNativeView) {
                parent.addView(a_2.a(context).n(), layoutParams);
            } else {
                a_2.a(context).a(place, parent, layoutParams, tag);
            }
        }
    }

    public static void logAdEvent(Context context , String event){
        if(!AppPrefs.isPayVip())
            a_2.a(context).b(event);
    }

    /**
     * Returns true for about rate percent of calls. nextInt(100) gives 0..99, so "50" passes for
     * 0..49 (half the calls), 0 never passes and 100 or more always passes.
     */
    public static boolean isFullAdAllowed(Context context){
        String rateStr = a_2.a(context).a("full_ad_loading_ctrl", "50");
        // A non-numeric value throws NumberFormatException here.
        int rate = Integer.parseInt(rateStr);
        Random random = new Random();
        if (random.nextInt(100) < rate){
            return true;
        }
        return false;
    }
}
