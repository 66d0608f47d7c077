/*
 * Checks the main page's side drawer under Robolectric. Its switch rows flip stored preferences,
 * and the quick translate row also sends actions to BackService. Its link rows start the expected
 * share, store, form, purchase, study and favourites screens. Each test builds MainActivity
 * through startMain after setUp has started TestSupport's server, granted overlay drawing and
 * reset process state. Service starts are read through backServiceActions, which drains
 * Robolectric's queue of started services, so the order of clicks and drains decides which actions
 * each assertion sees.
 */
package com.solvonex.translator.ui.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.service.BackService;
import com.solvonex.translator.view.FloatTranslateBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing is granted before the page starts, so the floating ball can be up when
        // quick translate comes on at startup.
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.freshProcess();
    }

    private MainActivity startMain() {
        // The "welcome" source extra is the same one the splash screen sends when it hands off to
        // the main page.
        Intent intent = new Intent(app, MainActivity.class).putExtra("source", "welcome");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Half a second of looper time lets work the page posts with a delay run before any
        // assertion looks at services or the ball.
        TestSupport.idleFor(500);
        return activity;
    }

    /** The actions sent to BackService since the last call. */
    private List<String> backServiceActions() {
        List<String> actions = new ArrayList<>();
        Intent service;
        // Each getNextStartedService call removes the intent from the queue, so the loop empties
        // it. The next call only sees later starts, and starts of other services are dropped along
        // the way.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Only intents whose component names BackService count, and their action strings are
            // kept in start order.
            if (BackService.class.getName().equals(service.getComponent().getClassName())) {
                actions.add(service.getAction());
            }
        }
        return actions;
    }

    @Test
    public void drawerSwitchRowsStoreTheirSettingsAndQuickTranslateActs() {
        MainActivity activity = startMain();
        // Quick translate starts on: the service shows its resident notification and the
        // floating ball is up.
        assertTrue(backServiceActions().containsAll(Arrays.asList("start_service", "show_notification")));
        assertTrue(FloatTranslateBall.getInstance(app).isShowing());

        // Copy-to-translate starts on; taps turn it off and on again and leave real-time translate
        // (off on every start of the main page) as it was.
        assertTrue(AppPrefs.isCopyToTranslate());
        // Each row tap flips its preference once, so two taps bring it back to where it began.
        activity.findViewById(R.id.ll_copy).performClick();
        assertFalse(AppPrefs.isCopyToTranslate());
        activity.findViewById(R.id.ll_copy).performClick();
        assertTrue(AppPrefs.isCopyToTranslate());
        assertFalse(AppPrefs.isRealTimeTranslate());

        // Real-time translate starts off here, so the first tap turns it on.
        activity.findViewById(R.id.ll_realtime).performClick();
        assertTrue(AppPrefs.isRealTimeTranslate());
        activity.findViewById(R.id.ll_realtime).performClick();
        assertFalse(AppPrefs.isRealTimeTranslate());

        activity.findViewById(R.id.ll_quick).performClick();
        assertFalse(AppPrefs.isQuickToTranslate());
        // Comparing the whole list proves the tap started BackService exactly once, with only the
        // cancel action. The startup actions were already drained above.
        assertEquals(Arrays.asList("cancel_notification"), backServiceActions());
        activity.findViewById(R.id.ll_quick).performClick();
        assertTrue(AppPrefs.isQuickToTranslate());
        // Turning quick translate back on sends only show_notification, with no second
        // start_service.
        assertEquals(Arrays.asList("show_notification"), backServiceActions());

        // The random word row drives the quick translate option preference, which starts on.
        activity.findViewById(R.id.ll_random_word).performClick();
        assertFalse(AppPrefs.isQuickToTranslateOption());
        activity.findViewById(R.id.ll_random_word).performClick();
        assertTrue(AppPrefs.isQuickToTranslateOption());

        activity.findViewById(R.id.ll_study_notify).performClick();
        assertFalse(AppPrefs.isStudyReminderOpen());
        activity.findViewById(R.id.ll_study_notify).performClick();
        assertTrue(AppPrefs.isStudyReminderOpen());

        activity.findViewById(R.id.ll_lock_screen).performClick();
        assertFalse(AppPrefs.isLock());
        activity.findViewById(R.id.ll_lock_screen).performClick();
        assertTrue(AppPrefs.isLock());
    }

    @Test
    public void drawerLinksOpenWhatTheyName() throws Exception {
        // The device has the store and a browser.
        PackageInfo store = new PackageInfo();
        // The store package is installed and view handlers are registered for the market and https
        // schemes, so the rating and feedback links resolve on the device.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        TestSupport.addViewHandler(new ComponentName("com.android.vending", "Store"), "market");
        TestSupport.addViewHandler(new ComponentName("com.android.browser", "Browser"), "https");
        MainActivity activity = startMain();

        activity.findViewById(R.id.ll_share).performClick();
        // Sharing goes through a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.solvonex.translator"));

        activity.findViewById(R.id.ll_like_us).performClick();
        Intent storePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storePage.getAction());
        // The rating row opens the store page through the market scheme, which the handler
        // registered above answers.
        assertEquals("market://details?id=com.solvonex.translator&referrer=utm_source%3Ddialog_five", storePage.getDataString());

        activity.findViewById(R.id.ll_feed_back).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform", form.getDataString());

        activity.findViewById(R.id.ll_vip).performClick();
        assertEquals(PayVipWindowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_language_study).performClick();
        Intent study = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordStudyActivity.class.getName(), study.getComponent().getClassName());
        // The study row passes enterType 1. The 0 default is only what is read back if the extra
        // is missing.
        assertEquals(1, study.getIntExtra("enterType", 0));
        activity.findViewById(R.id.ll_favorite).performClick();
        // Favourites opens as a fragment in the same page rather than a new activity, so the test
        // idles briefly before looking it up by its tag.
        TestSupport.idleFor(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("favorites_fragment").isAdded());
    }
}
