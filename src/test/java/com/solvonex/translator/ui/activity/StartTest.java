/*
 * Follows the launcher start. WelcomeActivity hands off to PermissionRequestActivity on first run,
 * and straight to MainActivity once AppPrefs records the permission screen as shown. The
 * permission screen must open MainActivity only once. launch drives the splash and polls until it
 * starts its next activity. It then checks that activity's class and that the splash is finishing.
 */
package com.solvonex.translator.ui.activity;

import android.Manifest;
import android.content.Intent;

import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private Intent launch(Class<?> expectedNext) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        // A one-slot array lets the lambda given to waitFor keep the intent it polled, since a
        // captured local must be effectively final.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity pops the queue, so the intent is stored the moment it appears
        // rather than fetched again.
        TestSupport.waitFor(() -> (next[0] = shadowOf(welcome.get()).getNextStartedActivity()) != null);
        assertEquals(expectedNext.getName(), next[0].getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        return next[0];
    }

    @Test
    public void firstRunGoesThroughThePermissionWalkthroughToTheMainPage() {
        Intent next = launch(PermissionRequestActivity.class);
        // A first run is not a VIP run.
        assertFalse(AppPrefs.isPayVip());

        ActivityController<PermissionRequestActivity> permissions = Robolectric.buildActivity(PermissionRequestActivity.class, next).setup();
        permissions.get().findViewById(com.solvonex.translator.R.id.tv_ok).performClick();
        Intent main = shadowOf(permissions.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.idleFor(500);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("text_translate"));
    }

    // Back from the overlay settings page with everything granted, the screen goes off and on
    // before it leaves: the main page opens once.
    @Test
    public void permissionScreenOpensTheMainPageOnce() {
        // Storage and microphone are granted up front, so overlay drawing is the only grant left.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // The screen is built while overlay drawing is still off, and drawing is switched on
        // afterwards, as when the user comes back from the overlay settings page.
        ActivityController<PermissionRequestActivity> permissions = Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        ShadowSettings.setCanDrawOverlays(true);
        // Two pause and resume pairs stand for the screen going off and on. Each resume sees
        // everything granted, and together they must still yield a single main page start.
        permissions.pause().resume();
        permissions.pause().resume();
        // Six seconds of idle time lets any delayed starts run before they are counted.
        TestSupport.idleFor(6000);
        int mains = 0;
        for (Intent next; (next = shadowOf(permissions.get()).getNextStartedActivity()) != null; ) {
            // Started intents without a component are skipped. Only explicit starts are counted,
            // and each must be MainActivity.
            if (next.getComponent() != null) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                mains++;
            }
        }
        assertEquals(1, mains);
    }

    @Test
    public void laterRunGoesStraightToTheMainPage() {
        // With the permission screen recorded as shown, launch must land on MainActivity directly.
        AppPrefs.markPermissionShowed();
        Intent next = launch(MainActivity.class);
        assertEquals("welcome", next.getStringExtra("source"));
    }
}
