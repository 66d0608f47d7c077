package com.solvonex.translator.helper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.PullMessageInfo;
import com.solvonex.translator.service.BackService;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    private Application app;
    private NotificationManager notifications;
    private BackService service;
    private int reportsBefore;

    @Before
    public void setUp() {
        TestSupport.startServer();
        reportsBefore = TestSupport.server.getReports().size();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(BackService.class).create().get();
    }

    /** Handles one message of the pull list, given as the server's JSON. */
    private void handle(String json) {
        new MessageHandler(service, new Gson().fromJson(json, PullMessageInfo.class)).handle();
    }

    private List<Map<String, String>> reports() {
        List<Map<String, String>> all = TestSupport.server.getReports();
        return all.subList(reportsBefore, all.size());
    }

    @Test
    public void messagesRefusedInTheForegroundOrBeforeTheInstallDelayAreNeitherShownNorReported() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent word = new Intent(app, WindowWordActivity.class).putExtra("message", "{\"words_ori\":\"sun\"}");
        ActivityController<WindowWordActivity> foreground = Robolectric.buildActivity(WindowWordActivity.class, word).setup();
        handle("{\"message_id\":201,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"foreground_is_accept_ctrl\":\"0\",\"words_ori\":\"cat\",\"words_trans\":\"chat\"}");
        foreground.pause().stop();
        handle("{\"message_id\":202,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"install_delay_hour\":\"1\",\"words_ori\":\"dog\",\"words_trans\":\"chien\"}");
        assertNull(shadowOf(notifications).getNotification(8));
        assertEquals(0, AppPrefs.getIntByKey("pull"));

        handle("{\"message_id\":203,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"foreground_is_accept_ctrl\":\"0\",\"install_delay_hour\":\"0\",\"words_ori\":\"sun\",\"words_trans\":\"soleil\"}");
        assertEquals("sun·soleil", shadowOf(notifications).getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(203, AppPrefs.getIntByKey("pull"));
        TestSupport.waitFor(() -> !reports().isEmpty());
        TestSupport.idleFor(500);
        assertEquals(1, reports().size());
        assertEquals("203", reports().get(0).get("id"));
    }

    @Test
    public void aWordInAnotherLanguageIsTranslatedOnTapAndTheClickReported() {
        handle("{\"message_id\":204,\"type\":4,\"channelName\":\"pull\",\"language\":\"xx\",\"words_ori\":\"milk\",\"words_trans\":\"lait\"}");
        assertNull(shadowOf(notifications).getNotification(8));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TextView result = (TextView) main.findViewById(R.id.tv_item_translate_result);
        TestSupport.waitFor(() -> result.getText().length() > 0 && reports().size() >= 2);
        assertEquals("milk", ((TextView) main.findViewById(R.id.et_main_input)).getText().toString());
        // Shown, then clicked.
        List<String> clicked = new ArrayList<>();
        for (Map<String, String> report : reports()) {
            assertEquals("204", report.get("id"));
            clicked.add(report.get("clicked"));
        }
        assertEquals(2, clicked.size());
        assertTrue(clicked.contains("false") && clicked.contains("true"));
    }
}
