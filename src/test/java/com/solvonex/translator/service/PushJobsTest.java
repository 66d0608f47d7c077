/*
 * Feeds data messages straight into the messaging service's onMessageReceived and checks each kind
 * of push: word and image notifications, word windows, floating words, lock-screen messages, and
 * the filters that drop messages. deliver() builds the data map from alternating keys and values
 * and idles the looper briefly. deliverWindow() adds a word-window message whose controls all
 * pass, so a test changes only the key it checks. windowWords() gathers word windows into started,
 * oldest first, across calls. The last test checks the instance-ID service's topic subscription
 * and token logging.
 */
package com.solvonex.translator.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.model.PushMessageBean;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;
    private NotificationManager notifications;
    /**
     * Created once in setUp, so every delivery in a test goes through the same instance.
     */
    private MyFirebaseMessagingService messaging;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        AdsManager.setFullAdLoadedForTest(false);
    }

    /** Plays the messaging service: a data message with these key/value pairs. */
    private void deliver(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments must come in pairs. With an odd count, the last keysAndValues[i + 1] is past
        // the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        messaging.onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
        // 100 ms of looper time lets work posted to the main thread run before the test looks.
        TestSupport.idleFor(100);
    }

    /** A word window message with this id and word that passes on its own. */
    private void deliverWindow(String id, String word, String... more) {
        String[] keysAndValues = {"type", "2", "message_id", id, "words_ori", word, "words_trans", word,
                "window_ctrl", "0", "full_ready_ctrl", "0", "float_window_ctrl", "0"};
        String[] all = new String[keysAndValues.length + more.length];
        System.arraycopy(keysAndValues, 0, all, 0, keysAndValues.length);
        // Extra pairs follow the base ones, so a key repeated in more overwrites the base value
        // when the map is built. For example, "window_ctrl","5" replaces "0".
        System.arraycopy(more, 0, all, keysAndValues.length, more.length);
        deliver(all);
    }

    private List<String> windowWords() {
        // getNextStartedActivity gives the latest first.
        List<Intent> newer = new ArrayList<>();
        // Drains the started-activity queue, latest first, inserting at index 0 so started stays
        // oldest first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            newer.add(0, next);
        }
        started.addAll(newer);
        List<String> words = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent() != null && WindowWordActivity.class.getName().equals(intent.getComponent().getClassName())) {
                words.add(new Gson().fromJson(intent.getStringExtra("message"), PushMessageBean.class).getWords_ori());
            }
        }
        return words;
    }

    @Test
    public void pushMessagesShowAsNotificationsWordWindowFloatingWordAndLockScreenMessage() throws Exception {
        // With action "openApp", tapping the word notification opens MainActivity with source
        // cloud_msg_random.
        deliver("type", "notification", "language", "all", "words_ori", "music", "words_trans", "musique", "action", "openApp");
        Notification word = shadowOf(notifications).getNotification(8);
        assertEquals("music·musique", word.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        word.contentIntent.send();
        TestSupport.idleFor(100);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cloud_msg_random", opened.getStringExtra("source"));

        deliver("type", "notification", "language", "all", "words_ori", "moon", "words_trans", "lune",
                "action", "browser", "url", "https://translate-api.example/news/200");
        // With action "browser", the tap opens MainActivity, which in turn starts an activity
        // whose data is the message's url.
        shadowOf(notifications).getNotification(8).contentIntent.send();
        TestSupport.idleFor(100);
        MainActivity page = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(Uri.parse("https://translate-api.example/news/200"), shadowOf(page).getNextStartedActivity().getData());

        // The big image is fetched from the test server, so the notification can be built from a
        // real download.
        deliver("type", "notification_image", "message_id", "201", "image_notify_title", "Songs",
                "image_notify_content", "Ten songs a day", "image_notify_url", TestSupport.server.baseUrl() + "/img/big_201.png",
                "url", "https://translate-api.example/news/201");
        Notification image = shadowOf(notifications).getNotification(6);
        View imageView = image.contentView.apply(app, null);
        assertEquals("Songs", ((TextView) imageView.findViewById(R.id.tv_notification_title)).getText().toString());
        Intent imageTap = shadowOf(image.contentIntent).getSavedIntent();
        // The image notification's tap intent names its kind in the action extra and carries the
        // url as web_url.
        assertEquals("notification_image", imageTap.getStringExtra("action"));
        assertEquals("https://translate-api.example/news/201", imageTap.getStringExtra("web_url"));

        deliverWindow("202", "river");
        TestSupport.waitFor(() -> windowWords().contains("river"));
        assertEquals("condition_full", started.get(started.size() - 1).getStringExtra("full_ad_condition"));
        // The id may be stored after the window starts, so it is polled separately.
        TestSupport.waitFor(() -> AppPrefs.getLastPushMessageId() == 202);

        // Type "1" with float_window_ctrl "1" shows a floating word. Tapping it opens the word
        // window and records id 203.
        deliver("type", "1", "message_id", "203", "words_ori", "coffee", "words_trans", "café",
                "window_ctrl", "0", "full_ready_ctrl", "0", "float_window_ctrl", "1");
        TestSupport.waitFor(() -> TestSupport.floatingWord("coffee") != null);
        TestSupport.tap(TestSupport.floatingWord("coffee"));
        assertTrue(windowWords().contains("coffee"));
        assertEquals(203, AppPrefs.getLastPushMessageId());

        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver lockScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Registered both locally and app-wide, so the test catches the broadcast whichever way
        // the service sends it.
        LocalBroadcastManager.getInstance(app).registerReceiver(lockScreen, new IntentFilter("message"));
        app.registerReceiver(lockScreen, new IntentFilter("message"));
        deliver("type", "screenmessage", "message_id", "204", "news_title", "The sea at noon", "words_ori", "sea", "action", "openApp",
                "news_image", TestSupport.server.baseUrl() + "/img/news_204.png");
        TestSupport.waitFor(() -> !received.isEmpty());
        PushMessageBean card = new Gson().fromJson(received.get(0).getStringExtra("message"), PushMessageBean.class);
        assertEquals("The sea at noon", card.getNews_title());
        // A screenmessage reaches the broadcast with type "image". The whole message is also
        // stored in AppPrefs and its id recorded.
        assertEquals("image", card.getType());
        assertEquals("204", new Gson().fromJson(AppPrefs.getMessage(), PushMessageBean.class).getMessage_id());
        assertEquals(204, AppPrefs.getLastPushMessageId());
    }

    @Test
    public void aFloatingWordWithoutTextShowsNothingAndTheNextWordCanBeDraggedUpAndTapped() {
        // An empty words_ori shows no view to wait for, so the test waits for the analytics log
        // line the service writes when it hands the word to the ball.
        deliver("type", "1", "message_id", "210", "words_ori", "", "float_window_ctrl", "1");
        // the service has handed it to the ball
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("小浮点"));
        deliver("type", "1", "message_id", "211", "words_ori", "tea", "words_trans", "thé", "float_window_ctrl", "1");
        TestSupport.waitFor(() -> TestSupport.floatingWord("tea") != null);

        // Dragged from halfway down to the top-left corner, before the cancel button ever came in.
        View ball = TestSupport.floatingWord("tea");
        // 300 minus half the screen height. For an 800-pixel screen this gives -100, so the move
        // goes from y 300 to above the top edge.
        int top = 300 - app.getResources().getDisplayMetrics().heightPixels / 2;
        long now = SystemClock.uptimeMillis();
        // Down, then move 50 ms later, then up 100 ms later: a quick drag that the ball must
        // survive and still answer a tap after.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, top, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, top, 0));
        // The same view afterwards shows the drag neither removed nor replaced the ball.
        assertSame(ball, TestSupport.floatingWord("tea"));
        TestSupport.tap(ball);
        assertTrue(windowWords().contains("tea"));
    }

    @Test
    public void aWordNotificationInAnotherLanguageAsksForATranslationOnTap() {
        deliver("type", "notification", "language", "xx", "words_ori", "bread", "words_trans", "pain");
        // A language other than "all" posts no word notification 8. Notification 9 comes instead,
        // and its tap asks for a translation of the word.
        assertNull(shadowOf(notifications).getNotification(8));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();
        assertEquals("local_notification", tap.getStringExtra("action"));
        assertEquals("bread", tap.getStringExtra("message"));
    }

    @Test
    public void pushMessagesFilteredOutOrAlreadyShownAreDropped() throws Exception {
        // The app was installed just now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        deliverWindow("300", "rain");
        TestSupport.waitFor(() -> AppPrefs.getLastPushMessageId() == 300);

        // Each of these is expected to be dropped: an id equal to or below the last one shown,
        // version, hours, system, full-ad or install-delay controls that fail here, and a message
        // with no type.
        deliverWindow("300", "same id");
        deliverWindow("299", "older id");
        deliverWindow("301", "other version", "version_ctrl", "999999");
        deliverWindow("302", "other hours", "time_ctrl", "0,0");
        deliverWindow("303", "other system", "os_ctrl", "1");
        deliverWindow("304", "full ad gate", "full_ctrl", "1");
        deliverWindow("305", "too early", "install_delay_hour", "1");
        deliver("message_id", "306", "words_ori", "no type");
        Intent open = new Intent(app, WindowWordActivity.class).putExtra("message", "{\"words_ori\":\"sun\"}");
        // A resumed activity keeps the app in front while message 307 arrives with
        // foreground_is_accept_ctrl "0". The activity is stopped afterwards.
        ActivityController<WindowWordActivity> foreground = Robolectric.buildActivity(WindowWordActivity.class, open).setup();
        deliverWindow("307", "in foreground", "foreground_is_accept_ctrl", "0");
        foreground.pause().stop();

        // once a full-screen ad has loaded, full_ctrl "1" passes too
        AdsManager.setFullAdLoadedForTest(true);
        // The running app's versionCode is read so the version range "1,versionCode" includes it.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        deliverWindow("308", "snow", "version_ctrl", "1," + versionCode, "time_ctrl", "-1,24", "full_ctrl", "1",
                "os_ctrl", String.valueOf(Build.VERSION.SDK_INT), "foreground_is_accept_ctrl", "0", "install_delay_hour", "0");
        TestSupport.waitFor(() -> AppPrefs.getLastPushMessageId() == 308);
        List<String> words = windowWords();
        // Only the first window and the final one, which passes every control, were shown.
        assertEquals(2, words.size());
        assertEquals("rain", words.get(0));
        assertEquals("snow", words.get(1));
    }

    @Test
    public void aDelayedWordWindowWaitingForTheFullAdLeavesTheMainThreadFree() throws Exception {
        // Shown 5 s later with the screen on, once a full-screen ad has loaded; none has.
        deliverWindow("400", "cloud", "window_ctrl", "5", "full_ready_ctrl", "1", "float_window_ctrl", "1");
        // A real sleep gives the service's thread time to take the message before looper time is
        // advanced.
        Thread.sleep(300);
        long start = System.nanoTime();
        TestSupport.idleFor(5000);
        // idleFor(5000) must return within ten seconds of real time. A wait for the full ad that
        // held up the main looper would push it past that.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    public void instanceIdServiceSubscribesItsTopicAndLogsTheToken() {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // Creating the service is enough to subscribe translatorV6. "info" must not be among the
        // topics.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("translatorV6"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("info"));

        service.onTokenRefresh();
        // The value returned by c() must appear in an INFO log line of the FirebaseAnalytics tag
        // together with "user_id".
        String token = FirebaseInstanceId.getInstance().c();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // |= means any one matching line is enough.
            logged |= item.type == Log.INFO && item.msg.contains("user_id") && item.msg.contains(token);
        }
        assertTrue(logged);
    }
}
