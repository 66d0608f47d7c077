/*
 * Checks that AdHelper passes banner and full-ad calls on to the ad plugin until the app learns
 * the user is VIP, and drops them after that. Both calls first run as a non-VIP user. Then
 * PlayBillingStandIn reports the VIP item owned, WelcomeActivity is launched so its billing query
 * sets AppPrefs.isPayVip, and the calls are repeated. tearDown unsets ownership, so later tests
 * start as non-VIP.
 */
package com.solvonex.translator.helper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayBillingStandIn;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdHelperVipGateTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        PlayBillingStandIn.setOwnedForTest("translate_vip", false);
    }

    private static boolean fullAdLogged() {
        // True once any ad-plugin entry carries the full-ad text; the log is cleared after VIP is
        // set, so the second check sees only later entries.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsPlugin")) {
            if (item.msg.contains("full ad / 进入全屏")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adCallsReachThePluginUnlessVip() {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout place = new FrameLayout(app);
        place.addView(new View(app));
        // As non-VIP, the placeholder view added above is removed, leaving 0 children.
        AdHelper.showBannerIn(app, 4, place, null, "", false);
        assertEquals(0, place.getChildCount());
        AdHelper.logAdEvent(app, "进入全屏");
        assertTrue(fullAdLogged());

        // VIP as the app learns it: the start screen's billing query finds the item owned.
        PlayBillingStandIn.setOwnedForTest("translate_vip", true);
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestSupport.waitFor(AppPrefs::isPayVip);
        ShadowLog.clear();

        View shown = new View(app);
        place.addView(shown);
        // As VIP, the same call leaves the container alone: the view added just before is still
        // its only child.
        AdHelper.showBannerIn(app, 4, place, null, "", true);
        assertSame(shown, place.getChildAt(0));
        assertEquals(1, place.getChildCount());
        AdHelper.logAdEvent(app, "进入全屏");
        assertFalse(fullAdLogged());
    }
}
