/*
 * Robolectric tests of MessageHandler. Each pull message is given as JSON, parsed by Gson into
 * PullMessageInfo, and handled with a BackService built here. After handling, the tests check
 * notifications, broadcasts with the action "message", started activities, the last handled id
 * stored under the "pull" key, and the reports that reach the test server. reportsBefore marks how
 * many reports the server already held, so reports() sees only this test's. tearDown resets the
 * full-ad loaded flag that the third test sets.
 */
package com.solvonex.translator.helper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.google.gson.Gson;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.PullMessageInfo;
import com.solvonex.translator.service.BackService;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // create() runs the service's onCreate, and get() gives the live instance that every
        // MessageHandler uses.
        service = Robolectric.buildService(BackService.class).create().get();
    }

    @After
    public void tearDown() {
        AdsManager.setFullAdLoadedForTest(false);
    }

    /** Handles one message of the pull list, given as the server's JSON. */
    private void handle(String json) {
        new MessageHandler(service, new Gson().fromJson(json, PullMessageInfo.class)).handle();
    }

    private List<String> messageBroadcastTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("message".equals(intent.getAction())) {
                // A broadcast is classed as image when its JSON extra holds type image, and as
                // sentence otherwise.
                types.add(intent.getStringExtra("message").contains("\"type\":\"image\"") ? "image" : "sentence");
            }
        }
        return types;
    }

    /** The threads that show the word windows of messages, as MessageHandler names them. */
    private static Set<Thread> windowWorkers() {
        Set<Thread> workers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any thread whose name starts with this prefix counts, including pool threads left
            // from earlier messages.
            if (thread.getName().startsWith("example-schedule-pool")) {
                workers.add(thread);
            }
        }
        return workers;
    }

    private List<Map<String, String>> reports() {
        List<Map<String, String>> all = TestSupport.server.getReports();
        // Takes a new sublist on each call, so repeated calls see reports that arrived in between.
        return all.subList(reportsBefore, all.size());
    }

    @Test
    public void messagesRefusedInTheForegroundOrBeforeTheInstallDelayAreNeitherShownNorReported() {
        // Setting the first install time to now puts the app inside any install delay of an hour
        // or more.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent word = new Intent(app, WindowWordActivity.class).putExtra("message", "{\"words_ori\":\"sun\"}");
        ActivityController<WindowWordActivity> foreground = Robolectric.buildActivity(WindowWordActivity.class, word).setup();
        // With WindowWordActivity in the foreground, 201, whose foreground_is_accept_ctrl is 0, is
        // refused.
        handle("{\"message_id\":201,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"foreground_is_accept_ctrl\":\"0\",\"words_ori\":\"cat\",\"words_trans\":\"chat\"}");
        foreground.pause().stop();
        // The app is now in the background, but 202 asks for one hour since install, so it is
        // refused too.
        handle("{\"message_id\":202,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"install_delay_hour\":\"1\",\"words_ori\":\"dog\",\"words_trans\":\"chien\"}");
        // Neither refused message left notification 8, and the stored id is still 0.
        assertNull(shadowOf(notifications).getNotification(8));
        assertEquals(0, AppPrefs.getIntByKey("pull"));

        handle("{\"message_id\":203,\"type\":4,\"channelName\":\"pull\",\"language\":\"all\",\"foreground_is_accept_ctrl\":\"0\",\"install_delay_hour\":\"0\",\"words_ori\":\"sun\",\"words_trans\":\"soleil\"}");
        // 203 sets both controls to 0, so it shows in notification 8 as the word and its
        // translation joined by a middle dot, and its id becomes the stored id.
        assertEquals("sun·soleil", shadowOf(notifications).getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(203, AppPrefs.getIntByKey("pull"));
        TestSupport.waitFor(() -> !reports().isEmpty());
        // Idling 500 ms after the first report gives any late report time to arrive, so a count of
        // exactly one shows that 201 and 202 were not reported.
        TestSupport.idleFor(500);
        assertEquals(1, reports().size());
        assertEquals("203", reports().get(0).get("id"));
    }

    @Test
    public void aWordInAnotherLanguageIsTranslatedOnTapAndTheClickReported() {
        // Unlike 203, this word comes as notification 9 rather than 8, and the intent behind its
        // tap is read back.
        handle("{\"message_id\":204,\"type\":4,\"channelName\":\"pull\",\"language\":\"xx\",\"words_ori\":\"milk\",\"words_trans\":\"lait\"}");
        assertNull(shadowOf(notifications).getNotification(8));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TextView result = (TextView) main.findViewById(R.id.tv_item_translate_result);
        // Opening MainActivity with that intent puts milk in the input; waitFor holds until a
        // translation shows and both the shown and the clicked reports are in.
        TestSupport.waitFor(() -> result.getText().length() > 0 && reports().size() >= 2);
        assertEquals("milk", ((TextView) main.findViewById(R.id.et_main_input)).getText().toString());
        // Shown, then clicked.
        List<String> clicked = new ArrayList<>();
        for (Map<String, String> report : reports()) {
            assertEquals("204", report.get("id"));
            clicked.add(report.get("clicked"));
        }
        assertEquals(2, clicked.size());
        // Exactly two reports for 204: clicked false for the showing and true for the tap.
        assertTrue(clicked.contains("false") && clicked.contains("true"));
    }

    @Test
    public void aMessageShowsOnlyWhenItsControlsPassAndItsIdIsNewAndTheStoredIdNeverGoesBack() {
        // An OS control that fails: neither shown nor reported.
        handle("{\"message_id\":301,\"type\":7,\"channelName\":\"pull\",\"os_ctrl\":\"1\",\"news_title\":\"night\"}");
        // A word window that waits for the full-screen ad, and a newer message recorded meanwhile.
        Set<Thread> earlier = windowWorkers();
        // The workers already present are kept in earlier, so only the pool thread this message
        // starts is interrupted below.
        handle("{\"message_id\":302,\"type\":2,\"channelName\":\"pull\",\"words_ori\":\"water\",\"window_ctrl\":\"0\",\"window_ad_ctrl\":\"0,0\",\"float_window_ctrl\":\"0\"}");
        // 303 arrives while 302 is still waiting, and it becomes the stored id.
        handle("{\"message_id\":303,\"type\":9,\"channelName\":\"pull\",\"words_ori\":\"good morning\"}");
        // The ad loads; the window's wait ends early.
        AdsManager.setFullAdLoadedForTest(true);
        // Only threads that appeared after 302 are interrupted, which leaves pool threads from
        // earlier work alone.
        Set<Thread> waiting = windowWorkers();
        waiting.removeAll(earlier);
        waiting.forEach(Thread::interrupt);
        // Waits until those workers have finished before reading the started activity.
        TestSupport.waitFor(() -> waiting.stream().noneMatch(Thread::isAlive));
        assertEquals(WindowWordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // 302's window opened after 303 was handled, yet the stored id stays 303: the later
        // handling of the lower id did not move it back.
        assertEquals(303, AppPrefs.getIntByKey("pull"));
        // An id handled already is not shown again.
        handle("{\"message_id\":302,\"type\":7,\"channelName\":\"pull\",\"news_title\":\"night\"}");

        // Only 303, a sentence, was broadcast: 301 failed its OS control, 302 showed as a window,
        // and the repeat of 302 was skipped.
        assertEquals(Collections.singletonList("sentence"), messageBroadcastTypes());
        TestSupport.waitFor(() -> reports().size() >= 2);
        // After two reports, a further 500 ms idle checks that none follows, so only 302 and 303
        // were reported.
        TestSupport.idleFor(500);
        Set<String> reported = new HashSet<>();
        for (Map<String, String> report : reports()) {
            reported.add(report.get("id"));
        }
        assertEquals(2, reports().size());
        assertEquals(new HashSet<>(Arrays.asList("302", "303")), reported);
    }
}
