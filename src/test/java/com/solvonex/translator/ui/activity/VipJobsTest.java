/*
 * Covers the VIP purchase paths. For unpaid users, WelcomeActivity shows its ad place and
 * registers a PURCHASES_UPDATED receiver. The drawer's VIP row and BackService open purchase
 * screens where a cancelled buy logs "purchase=cancel" and leaves the user unpaid. Ownership
 * reported by PlayBillingStandIn sets or clears the stored VIP flag on each launch. setUp marks
 * the permission screen as shown, so launches go straight to MainActivity, and resets ClickGuard's
 * last tap time. tearDown returns "translate_vip" to not owned.
 */
package com.solvonex.translator.ui.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.android.vending.billing.PlayBillingStandIn;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.ClickGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {
    /**
     * The tests check that a receiver for this action is registered while a purchase screen lives
     * and gone after it is destroyed.
     */
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        AppPrefs.markPermissionShowed();
        // A new process has no earlier tap; the guard's static outlives each test's clock, which
        // starts near zero.
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Setting -1000 puts the last tap a second before clock zero, so the first tap in a test
        // counts as fresh even when the clock has barely moved.
        last.setLong(null, -1000L);
    }

    @After
    public void tearDown() {
        PlayBillingStandIn.setOwnedForTest("translate_vip", false);
    }

    /**
     * Set by launch and kept so a test can read the splash's views or tear it down before
     * launching again.
     */
    private ActivityController<WelcomeActivity> welcome;

    /** Launches the app from the launcher and returns the main page intent the splash starts. */
    private Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(welcome.get()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static boolean receiverFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // True as soon as any receiver registered with the application lists the action in its
            // filter.
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Only items logged under the "FirebaseAnalytics" tag are searched, and a substring
            // match is enough.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidStartShowsTheSplashAdPlaceAndTheVipRow() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        View adPlace = splash.findViewById(R.id.fl_splash_native_ad);
        // The ad place turns visible only after startup work, so it is polled rather than read
        // once.
        TestSupport.waitFor(() -> adPlace.getVisibility() == View.VISIBLE);
        assertFalse(AppPrefs.isPayVip());
        assertTrue(receiverFor(PURCHASES_UPDATED));

        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_vip).getVisibility());
    }

    @Test
    public void drawerVipRowOpensTheWindowWhereBuyIsCancelledAndNoThanksCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_vip).performClick();
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(PayVipWindowActivity.class.getName(), vip.getComponent().getClassName());

        ActivityController<PayVipWindowActivity> window = Robolectric.buildActivity(PayVipWindowActivity.class, vip).setup();
        // A short idle lets the window's startup work, including the receiver registration checked
        // next, run first.
        TestSupport.idleFor(100);
        assertTrue(receiverFor(PURCHASES_UPDATED));
        window.get().findViewById(R.id.tv_buy).performClick();
        // The cancelled buy is reported asynchronously, and the window finishing marks the end of
        // that flow.
        TestSupport.waitFor(window.get()::isFinishing);
        assertTrue(logged("purchase=cancel"));
        // Cancelling starts no further screen.
        assertNull(shadowOf(window.get()).getNextStartedActivity());
        assertFalse(AppPrefs.isPayVip());
        window.pause().stop().destroy();
        // The receiver must be gone once the window is destroyed.
        assertFalse(receiverFor(PURCHASES_UPDATED));

        // Moving the clock on 600 ms keeps the next tap apart from the buy tap in ClickGuard's
        // time.
        TestSupport.idleFor(600);
        PayVipWindowActivity again = Robolectric.buildActivity(PayVipWindowActivity.class, vip).setup().get();
        again.findViewById(R.id.tv_no_thinks).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void dialogOpenedByTheBackgroundServiceBehavesTheSame() {
        // BackService starts it from a service context with NEW_TASK and no extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayVipActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<PayVipActivity> dialog = Robolectric.buildActivity(PayVipActivity.class, intent).setup();
        TestSupport.idleFor(100);
        assertTrue(receiverFor(PURCHASES_UPDATED));
        dialog.get().findViewById(R.id.tv_buy).performClick();
        TestSupport.waitFor(dialog.get()::isFinishing);
        assertTrue(logged("purchase=cancel"));
        assertNull(shadowOf(dialog.get()).getNextStartedActivity());
        assertFalse(AppPrefs.isPayVip());
        dialog.pause().stop().destroy();
        assertFalse(receiverFor(PURCHASES_UPDATED));

        TestSupport.idleFor(600);
        PayVipActivity again = Robolectric.buildActivity(PayVipActivity.class, intent).setup().get();
        again.findViewById(R.id.tv_no_thinks).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void ownedVipSkipsTheSplashAdWaitAndHidesTheVipRow() {
        PlayBillingStandIn.setOwnedForTest("translate_vip", true);
        // launch polls until the splash hands off, so the uptime difference measures how long the
        // splash waited.
        long start = SystemClock.uptimeMillis();
        Intent next = launch();
        assertTrue(AppPrefs.isPayVip());
        // Under two seconds shows the splash did not wait for an ad while the item was owned.
        assertTrue(SystemClock.uptimeMillis() - start < 2000);
        assertEquals(View.GONE, welcome.get().findViewById(R.id.fl_splash_native_ad).getVisibility());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.ll_vip).getVisibility());
    }

    @Test
    public void storedVipIsClearedOnceTheItemIsNoLongerOwned() {
        PlayBillingStandIn.setOwnedForTest("translate_vip", true);
        launch();
        assertTrue(AppPrefs.isPayVip());
        // The first splash is torn down before relaunching, so the second launch's receiver and
        // started activities are its own.
        welcome.pause().stop().destroy();

        PlayBillingStandIn.setOwnedForTest("translate_vip", false);
        // A launch with the item no longer owned must turn the stored flag off.
        launch();
        assertFalse(AppPrefs.isPayVip());
    }
}
