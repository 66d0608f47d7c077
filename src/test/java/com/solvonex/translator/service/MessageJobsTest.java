/*
 * Drives the background service under Robolectric and checks what it shows. It covers the local
 * random-word notification and word window, the server messages fetched from the test server, and
 * a push word window held back while the screen is off. setUp starts the shared test server and
 * notes how many reports it already holds, so reports() sees only this test's reports. tearDown
 * clears the ad config and full-ad flag that tests set. The helpers read back started activities,
 * posted notifications and broadcasts, decoding the JSON "message" extra of each word window into
 * a PushMessageBean. The service also works on its own threads, so tests wait with
 * TestSupport.waitFor or real sleeps as well as idling the looper.
 */
package com.solvonex.translator.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.model.PushMessageBean;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.solvonex.translator.view.FloatTranslateBall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private Application app;
    private NotificationManager notifications;
    /**
     * Every activity intent seen so far, oldest first. windows() appends to it because
     * getNextStartedActivity removes each intent it returns, so without this list a later read
     * would lose earlier windows.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Size of the server's report list when this test began. The server is shared across tests, so
     * reports() slices from this point.
     */
    private int reportsBefore;

    @Before
    public void setUp() {
        TestSupport.startServer();
        reportsBefore = TestSupport.server.getReports().size();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Each overridden config key is set back to null, so a value one test sets is not seen by
        // the next.
        AdsManager.setConfigForTest("local_window_show_ctrl", null);
        AdsManager.setConfigForTest("show_notification_time", null);
        AdsManager.setFullAdLoadedForTest(false);
    }

    /** Plays the user opening the app and leaving it, so the app is in the background. */
    private void leaveApp() {
        Intent intent = new Intent(app, WindowWordActivity.class).putExtra("message", "{\"words_ori\":\"sun\"}");
        // Taking the activity through setup, pause and stop leaves the app opened once but with
        // nothing in front.
        Robolectric.buildActivity(WindowWordActivity.class, intent).setup().pause().stop();
    }

    /** Starts the service the way MainActivity does on every launch. */
    private BackService startService() {
        Intent start = new Intent(app, BackService.class).setAction("start_service");
        // startCommand(0, 1) delivers the start intent with start id 1. Several tests call this
        // again to make the service run once more.
        return Robolectric.buildService(BackService.class, start).create().startCommand(0, 1).get();
    }

    /** The word windows started so far, oldest first. */
    private List<PushMessageBean> windows() {
        // getNextStartedActivity gives the latest first.
        List<Intent> newer = new ArrayList<>();
        // Drains the shadow's queue of started activities, latest first. Inserting each at index 0
        // turns the batch oldest-first before it is appended to started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            newer.add(0, next);
        }
        // Appending keeps windows from earlier calls, so repeated calls return the whole history.
        // For example, two calls that each follow one new window give a list of two.
        started.addAll(newer);
        List<PushMessageBean> windows = new ArrayList<>();
        for (Intent intent : started) {
            // Only intents aimed at WindowWordActivity count. An intent with a null component,
            // such as one opening a link, is skipped.
            if (intent.getComponent() != null && WindowWordActivity.class.getName().equals(intent.getComponent().getClassName())) {
                windows.add(new Gson().fromJson(intent.getStringExtra("message"), PushMessageBean.class));
            }
        }
        return windows;
    }

    private List<Map<String, String>> reports() {
        List<Map<String, String>> all = TestSupport.server.getReports();
        // A view from reportsBefore to the end. For example, 3 reports before the test and 11 now
        // gives the last 8.
        return all.subList(reportsBefore, all.size());
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /** The text a notification's own layout shows in the view with this id. */
    private String remoteText(Notification notification, int viewId) {
        // Inflating the RemoteViews with no parent gives the text the layout really holds. If the
        // id is not in the layout, findViewById returns null and the getText call throws a
        // NullPointerException.
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** Real time for the service's own threads, which the looper clock does not drive. */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapping the interrupt in an AssertionError makes the test fail instead of carrying
            // on early.
            throw new AssertionError(e);
        }
    }

    private List<String> messageBroadcastTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with action "message" are kept. The server-message test checks the
            // decoded types for "image" and "sentence".
            if ("message".equals(intent.getAction())) {
                types.add(new Gson().fromJson(intent.getStringExtra("message"), PushMessageBean.class).getType());
            }
        }
        return types;
    }

    @Test
    public void randomWordNotificationTranslatesTheWordAndTheWordWindowShowsInItsHours() {
        leaveApp();
        // With pull already at 108 the server's messages are not handled again, which is why no
        // report is expected at the end of this test.
        AppPrefs.setIntByKey("pull", 108);
        // A window config the next test contrasts with "0,0,0,1", whose hours never come.
        AdsManager.setConfigForTest("local_window_show_ctrl", "0,24,0,1");
        startService();
        // Both the notification and the window come from the service's threads, so the test polls
        // until both appear.
        TestSupport.waitFor(() -> notification(9) != null && !windows().isEmpty());

        // The tap intent of notification 9 carries the chosen word in its message extra. The
        // layout shows that word after a " ☆ " separator.
        String word = shadowOf(notification(9).contentIntent).getSavedIntent().getStringExtra("message");
        assertTrue(remoteText(notification(9), R.id.tv_radom_word).endsWith(" ☆ " + word));
        // A word of the word list with its phonetic.
        PushMessageBean window = windows().get(0);
        assertNotNull(window.getWords_ori());
        assertTrue(window.getWords_trans().startsWith("/"));
        // No full ad is marked loaded in this test, and the window is started with the no_full
        // condition.
        assertEquals("no_full", started.get(0).getStringExtra("full_ad_condition"));

        Intent tap = shadowOf(notification(9).contentIntent).getSavedIntent();
        // Building MainActivity from the notification's own intent plays a tap. The test then
        // waits for a translation result and checks that the input holds the word.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TextView input = (TextView) main.findViewById(R.id.et_main_input);
        TextView result = (TextView) main.findViewById(R.id.tv_item_translate_result);
        TestSupport.waitFor(() -> result.getText().length() > 0);
        assertEquals(word, input.getText().toString());
        assertTrue(reports().isEmpty());
    }

    @Test
    public void randomWordRemindersKeepToTheirHoursIntervalAndDay() {
        leaveApp();
        AppPrefs.setIntByKey("pull", 108);
        // Hours that never come: the notification shows, the window does not.
        AdsManager.setConfigForTest("local_window_show_ctrl", "0,0,0,1");
        startService();
        TestSupport.waitFor(() -> notification(9) != null);
        // Cleared so the next step can tell whether notification 9 is posted again.
        notifications.cancelAll();

        // Within the notification interval: the window shows (it comes last), the notification
        // does not.
        AdsManager.setConfigForTest("local_window_show_ctrl", "0,24,0,1");
        startService();
        TestSupport.waitFor(() -> !windows().isEmpty());
        assertNull(notification(9));
        assertEquals(1, windows().size());

        // Once the interval is over the notification shows again, but the window only once a day.
        AdsManager.setConfigForTest("show_notification_time", "0");
        startService();
        TestSupport.waitFor(() -> notification(9) != null);
        // Both looper time and real time pass, so a second window started from the service's
        // threads would show up before the count is checked.
        TestSupport.idleFor(500);
        pause(500);
        assertEquals(1, windows().size());
    }

    @Test
    public void aServiceStartedTwiceThenStoppedNeitherPollsNorWatchesTheClipboard() {
        TestSupport.freshProcess();
        // Overlays allowed and copy-to-translate on are what the ball needs, so the only reason
        // left for nothing to happen is that the service was destroyed.
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setCopyToTranslate(true);
        // Each launch of the app starts it again.
        Intent start = new Intent(app, BackService.class).setAction("start_service");
        // Two start commands (ids 1 and 2) and then destroy. Even after being started twice, the
        // service must leave no clipboard watcher or poller running.
        Robolectric.buildService(BackService.class, start).create().startCommand(0, 1).startCommand(0, 2).destroy();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "good morning"));
        assertFalse(FloatTranslateBall.getInstance(app).isShowing());
        // Two seconds of real time and half a second of looper time give a poller that was still
        // running the chance to post notification 9.
        pause(2000);
        TestSupport.idleFor(500);
        assertNull(notification(9));
    }

    @Test
    public void serverMessagesAreShownByTypeRecordedAndReported() throws Exception {
        // A full ad is marked loaded so messages that depend on one are not held back.
        AdsManager.setFullAdLoadedForTest(true);
        startService();
        // Waits for all eight server reports (ids 101 to 108), at least two word windows and the
        // floating word "house". These arrive from background threads in no fixed order.
        TestSupport.waitFor(() -> reports().size() >= 8 && windows().size() >= 2 && TestSupport.floatingWord("house") != null);

        // Notification 8 shows the word and its translation joined by a middle dot.
        assertEquals("apple·苹果", notification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Word of the day", remoteText(notification(7), R.id.tv_radom_word));
        assertEquals("Learn a language", remoteText(notification(6), R.id.tv_notification_title));
        List<String> windowWords = new ArrayList<>();
        for (PushMessageBean window : windows()) {
            windowWords.add(window.getWords_ori());
        }
        assertTrue(windowWords.contains("water") && windowWords.contains("friend"));
        List<String> broadcasts = messageBroadcastTypes();
        assertTrue(broadcasts.contains("image") && broadcasts.contains("sentence"));
        List<String> reported = new ArrayList<>();
        for (Map<String, String> report : reports()) {
            // Each message is reported on receipt with clicked "false". A tap adds a further
            // report with clicked "true".
            assertEquals("false", report.get("clicked"));
            reported.add(report.get("id"));
        }
        for (int id = 101; id <= 108; id++) {
            assertTrue(reported.contains(String.valueOf(id)));
        }

        // Tapping the big image notification opens the app, which reports the click.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notification(6).contentIntent).getSavedIntent()).setup();
        TestSupport.waitFor(() -> reports().size() >= 9);
        assertEquals("103", reports().get(8).get("id"));
        assertEquals("true", reports().get(8).get("clicked"));
        // Called only to move newly started intents into started.
        windows();
        assertEquals("https://translate-api.example/news/103", started.get(started.size() - 1).getDataString());

        // Tapping the word notification opens the main page.
        notification(8).contentIntent.send();
        TestSupport.idleFor(100);
        windows();
        assertEquals("cloud_msg_random", started.get(started.size() - 1).getStringExtra("source"));

        // Tapping the floating word opens its window and records the message.
        TestSupport.tap(TestSupport.floatingWord("house"));
        assertEquals("house", windows().get(windows().size() - 1).getWords_ori());
        // The tapped floating word stores 106 as the last push message id, while pull stays at
        // 108, the highest id the server sent.
        assertEquals(106, AppPrefs.getLastPushMessageId());
        assertEquals(108, AppPrefs.getIntByKey("pull"));
        assertNull(TestSupport.floatingWord("house"));
    }

    @Test
    public void serverMessagesAlreadyHandledAreNotShownAgain() {
        AdsManager.setFullAdLoadedForTest(true);
        // With pull at 106 the test expects only ids 107 and 108 to be reported, and none of the
        // notifications or windows to show.
        AppPrefs.setIntByKey("pull", 106);
        startService();
        TestSupport.waitFor(() -> reports().size() >= 2);
        // A short real wait so any further report or notification would arrive before the counts
        // are checked.
        pause(300);
        List<String> reported = new ArrayList<>();
        for (Map<String, String> report : reports()) {
            reported.add(report.get("id"));
        }
        assertEquals(2, reported.size());
        assertTrue(reported.contains("107") && reported.contains("108"));
        assertNull(notification(8));
        assertNull(notification(7));
        assertNull(notification(6));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aPushWordWindowDeferredWhileTheScreenWasOffShowsAtScreenOnOnce() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        // BackService is only created, with no start command, before the message arrives.
        Robolectric.buildService(BackService.class).create();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        Map<String, String> data = new HashMap<>();
        data.put("type", "2");
        data.put("message_id", "301");
        data.put("words_ori", "garden");
        data.put("words_trans", "jardin");
        data.put("window_ctrl", "5");
        data.put("full_ready_ctrl", "0");
        data.put("float_window_ctrl", "0");
        messaging.onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
        // Waiting until the delay of 5 is stored shows the message was held back rather than
        // shown.
        TestSupport.waitFor(() -> AppPrefs.getPushMessageShowDelay() == 5);
        assertTrue(windows().isEmpty());

        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> !windows().isEmpty());
        assertEquals("garden", windows().get(0).getWords_ori());
        assertEquals("condition_full", started.get(0).getStringExtra("full_ad_condition"));
        // The window's message id is recorded as the last push message once it shows.
        assertEquals(301, AppPrefs.getLastPushMessageId());

        // A second off/on cycle, with more than the delay in looper time and some real time, must
        // not show the window again, so a deferred message is used only once.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idleFor(6000);
        pause(300);
        TestSupport.idleFor(6000);
        assertEquals(1, windows().size());
    }
}
