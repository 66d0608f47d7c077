/*
 * Robolectric tests of when the app tries its foreground full-screen ad. Each test drives activity
 * lifecycles through ActivityController and counts the tries with adTries, which scans the
 * analytics log that ShadowLog keeps. ForegroundAdLifecycle.isForeground is checked along the way
 * to follow the start and stop of the visible activities. The AdsManager configs and the owned VIP
 * item that a test sets are reset in tearDown, so they cannot change the counts of the next test.
 */
package com.solvonex.translator.analytics;

import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.bestgo.adsplugin.ads.AdsManager;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.PayVipWindowActivity;
import com.solvonex.translator.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAdJobsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppPrefs.markPermissionShowed();
    }

    @After
    public void tearDown() {
        // Resetting each key to null undoes a rule or language config set by a test, and the VIP
        // item is made unowned again, so no test inherits another's setup.
        AdsManager.setConfigForTest("foreground_count", null);
        AdsManager.setConfigForTest("en", null);
        PlayBillingStandIn.setOwnedForTest("translate_vip", false);
    }

    /** Foreground full-ad tries so far; the ad stand-in never has one ready, so each is a miss. */
    private static int adTries() {
        int tries = 0;
        // Counts every entry under the analytics tag whose message holds both fragments; ShadowLog
        // keeps entries for the whole test, so the count only grows, e.g. 1 after the first launch
        // and 2 after one return.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains("应用切换到前台全屏广告") && item.msg.contains("广告没准备好")) {
                tries++;
            }
        }
        return tries;
    }

    private static ActivityController<WelcomeActivity> launchWelcome() {
        // The MAIN/LAUNCHER intent matches what the home screen sends, and setup() drives the
        // splash through create, start and resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
    }

    @Test
    public void returningFromTheBackgroundTriesTheForegroundAd() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ForegroundAdLifecycle.isForeground());
        // Setup alone is the first entry to the foreground, so one try is logged before any trip
        // to the background.
        assertEquals(1, adTries());

        // Stopping the only started activity leaves the app in the background; restart and resume
        // is the return that logs the second try.
        main.pause().stop();
        assertFalse(ForegroundAdLifecycle.isForeground());
        main.restart().resume();
        assertTrue(ForegroundAdLifecycle.isForeground());
        assertEquals(2, adTries());
    }

    @Test
    public void onlyAReturnPastTheSplashCountsAndRuleZeroNeverTries() {
        // The splash is no return to count.
        ActivityController<WelcomeActivity> welcome = launchWelcome();
        assertTrue(ForegroundAdLifecycle.isForeground());
        // Zero: showing the splash does not count as a try.
        assertEquals(0, adTries());
        welcome.pause().stop().destroy();

        // Rule "3": entry 1 tries; the miss gives the slot back, so the next return tries again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, adTries());
        // A second screen opened inside the app is no return.
        ActivityController<PayVipWindowActivity> vip = Robolectric.buildActivity(PayVipWindowActivity.class).setup();
        // The VIP screen is still started when main stops, so the app never leaves the foreground
        // and the count stays at 1.
        main.pause().stop();
        assertEquals(1, adTries());
        // Here the VIP screen stops before main restarts, so the app does pass through the
        // background and main's return logs try 2.
        vip.pause().stop();
        main.restart().resume();
        assertEquals(2, adTries());

        // Under rule "0" the same trip out and back adds nothing, so the count stays at 2.
        AdsManager.setConfigForTest("foreground_count", "0");
        main.pause().stop();
        main.restart().resume();
        assertEquals(2, adTries());
    }

    @Test
    public void aSpecialRuleThatTakesTheEntryIsItsOnlyTry() {
        // The special config of the device's language; its fifth field is the rule.
        AdsManager.setConfigForTest("en", "0,0,0,0,1");
        // The language config and the stored special config carry the same value, and
        // foreground_count is "1", so the launch makes exactly one try.
        AppPrefs.setSpecialConfig("0,0,0,0,1");
        AdsManager.setConfigForTest("foreground_count", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, adTries());
    }

    @Test
    public void ownedVipSkipsTheForegroundAd() {
        PlayBillingStandIn.setOwnedForTest("translate_vip", true);
        ActivityController<WelcomeActivity> welcome = launchWelcome();
        // The splash's billing query has to find the item owned and set the VIP flag before main
        // opens; waitFor blocks until isPayVip is true.
        TestSupport.waitFor(AppPrefs::isPayVip);
        welcome.pause().stop().destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        main.restart().resume();
        // Neither the first launch, a return under the default rule, nor a return under rule "1"
        // logs a try while VIP is owned.
        AdsManager.setConfigForTest("foreground_count", "1");
        main.pause().stop();
        main.restart().resume();
        assertEquals(0, adTries());
    }
}
