/*
 * Checks the quick-translate paths around the floating ball: the resident foreground notification
 * posted by the background service, its ball button, the fallback when overlays are not allowed,
 * and the clipboard watcher that brings the ball up for copied text. setUp starts the test server
 * and calls freshProcess before each test. startBackService creates a new service and sends it one
 * action as start id 1.
 */
package com.solvonex.translator.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.view.FloatTranslateBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickTranslateServiceJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshProcess();
    }

    private ServiceController<BackService> startBackService(String action) {
        Intent intent = new Intent(app, BackService.class).setAction(action);
        return Robolectric.buildService(BackService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void residentNotificationButtonBringsUpTheFloatingBallAndTheNotificationGoesAway() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<BackService> back = startBackService("show_notification");
        // The resident notification is posted in the foreground under id 101 and marked ongoing.
        assertEquals(101, shadowOf(back.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(back.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The user taps the ball button on the notification.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.ib_notification_open_float_window).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingButtonTranslateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FloatingButtonTranslateService.class, started).create().startCommand(0, 1);
        assertTrue(FloatTranslateBall.getInstance(app).isShowing());

        // Quick translate turned off: the resident notification goes.
        back.withIntent(new Intent(app, BackService.class).setAction("cancel_notification")).startCommand(0, 2);
        assertTrue(shadowOf(back.get()).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void ballButtonWithoutTheOverlayPermissionAsksTheMainPageForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission the ball stays hidden, and MainActivity is started with an
        // action asking for the permission.
        Robolectric.buildService(FloatingButtonTranslateService.class).create().startCommand(0, 1);
        assertFalse(FloatTranslateBall.getInstance(app).isShowing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("request_float_window_permission", main.getStringExtra("action"));
    }

    @Test
    public void copiedTextBringsUpTheBallOnlyWhenAllowedSwitchedOnAndWorthTranslating() {
        startBackService("show_notification");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        FloatTranslateBall ball = FloatTranslateBall.getInstance(app);

        // Each case below leaves the ball hidden for one reason: no overlay permission,
        // copy-to-translate off, or text not worth translating.
        ShadowSettings.setCanDrawOverlays(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good morning"));
        assertFalse(ball.isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setCopyToTranslate(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good morning"));
        assertFalse(ball.isShowing());

        AppPrefs.setCopyToTranslate(true);
        StringBuilder longText = new StringBuilder();
        // Appends until the text passes 5000 characters. For example, 834 repeats of the
        // 6-character "apple " give 5004, which is skipped for its length.
        while (longText.length() <= 5000) {
            longText.append("apple ");
        }
        // Digits with punctuation, a bare web address and the over-long text are each expected to
        // leave the ball hidden.
        String[] skipped = {"12345 !?", "https://www.example.com/page", longText.toString()};
        for (String text : skipped) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            // The text is the assertion message, so a failure names the clip that brought the ball
            // up.
            assertFalse(text, ball.isShowing());
        }

        // Surrounding spaces do not stop it: the padded text brings the ball up.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "  good morning  "));
        assertTrue(ball.isShowing());
    }
}
