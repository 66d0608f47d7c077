/*
 * Exercises the lock-screen word card as the user meets it. ScreenLockService, started from the
 * main page's lock switch or directly, reacts to screen broadcasts by adding or showing a
 * ScreenLockViewFrameLayout window, whose word, phonogram, study counts and message cards are read
 * straight from its views. Card buttons start MainActivity with a source extra, and tests build
 * that activity from the started intent to check what it shows. Message cards arrive in three
 * ways: a message stored in AppPrefs before the screen goes off, a "message" broadcast, or a
 * Firebase message handed to the messaging service. Translations come from the local test server.
 */
package com.solvonex.translator.view.screenLock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.LockPrefs;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.service.MyFirebaseMessagingService;
import com.solvonex.translator.service.ScreenLockService;
import com.solvonex.translator.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest {
    private Application app;
    /**
     * Set only by turnLockOn(); tests that use it must call that first.
     */
    private ActivityController<MainActivity> main;
    /**
     * Whichever lock service the test runs; set to null when a test destroys it itself, so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<ScreenLockService> lockService;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The system ends the service with the test; the lock window goes with it.
        if (lockService != null) {
            lockService.destroy();
        }
    }

    /** A new user opens the app, grants the overlay permission and turns the lock-screen switch on. */
    private void turnLockOn() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Without the permission the first resume stopped the lock service; forget that stop.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        ShadowSettings.setCanDrawOverlays(true);
        // Clicks the lock switch on the main page; this records one or more service starts.
        main.get().findViewById(R.id.ll_lock_screen).performClick();
        Intent started;
        // Skips other services started along the way; if ScreenLockService was never started, the
        // queue yields null and the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!ScreenLockService.class.getName().equals(started.getComponent().getClassName()));
        // Running the service from the intent the app sent keeps whatever extras the switch put on
        // it.
        lockService = Robolectric.buildService(ScreenLockService.class, started).create().startCommand(0, 1);
    }

    /** The lock-screen service as the system runs it after the app started it. */
    private void startLockService() {
        ShadowSettings.setCanDrawOverlays(true);
        // Started with no intent; the overlay permission is granted so the service can add its
        // window.
        lockService = Robolectric.buildService(ScreenLockService.class).create().startCommand(0, 1);
    }

    /** Screen off or on, sent as the system sends it. */
    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        // 100 ms of simulated time lets the registered receivers handle the broadcast and add or
        // update the window.
        TestSupport.idleFor(100);
    }

    /** The lock window the app added, or null. */
    private ScreenLockViewFrameLayout overlay() {
        // Returns only the first lock window; windows of other types are skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ScreenLockViewFrameLayout) {
                return (ScreenLockViewFrameLayout) view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The user slides the lock page to the right. */
    private void slideAway(ScreenLockViewFrameLayout overlay) {
        // Touches go to the pager inside the window, not to the frame itself.
        View pager = overlay.getScreenViewpager();
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 200, 0));
        // Ten moves take x from 45 to 270 in 25 px steps, each after 10 ms so the pager sees a
        // real speed; from the down at x 20 the finger travels 250 px right.
        for (int x = 45; x <= 270; x += 25) {
            TestSupport.idleFor(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 270, 200, 0));
        // The pager settles only as frames are drawn, so the hiding comes after this drawing.
        drawFrames(overlay);
    }

    /**
     * Robolectric draws no frames, so the test draws them, as the device would while the window's
     * views settle (the pager, the drawer).
     */
    private static void drawFrames(View window) {
        // The bitmap matches the window's size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames at 16 ms each give about a second of animation.
        for (int frame = 0; frame < 60; frame++) {
            TestSupport.idleFor(16);
            window.draw(canvas);
        }
    }

    private Intent nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Every card action here must start MainActivity; this fails on any other target and
        // throws if nothing was started.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Map<String, String> phonetics() throws Exception {
        Map<String, String> phonetics = new HashMap<>();
        // word.json is a JSON array of objects; each entry's phase maps to its phonogram, and a
        // later duplicate phase overrides an earlier one.
        JsonArray words = new Gson().fromJson(new InputStreamReader(app.getAssets().open("word.json"), "UTF-8"), JsonArray.class);
        for (JsonElement word : words) {
            JsonObject entry = word.getAsJsonObject();
            phonetics.put(entry.get("phase").getAsString(), entry.get("phonogram").getAsString());
        }
        return phonetics;
    }

    /**
     * Builds a push message as a JSON object of strings. type, country, words_ori, words_trans and
     * action vary per test, while the title is "Daily " plus the type. message_id "7" later comes
     * back as the int extra 7, and the image URL points at the test server.
     */
    private static String message(String type, String country, String wordsOri, String wordsTrans, String action) {
        Map<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("country", country);
        message.put("words_ori", wordsOri);
        message.put("words_trans", wordsTrans);
        message.put("action", action);
        message.put("news_title", "Daily " + type);
        message.put("time", "08:30");
        message.put("message_id", "7");
        message.put("channelName", "pull");
        message.put("url", "https://translate-api.example/news/7");
        message.put("news_image", TestSupport.server.baseUrl() + "/img/news_7.png");
        return new Gson().toJson(message);
    }

    /** A "message" broadcast as the app's message handler sends it. */
    private void broadcastMessage(String json) {
        // The JSON travels in the "message" extra of an intent whose action is also "message"; the
        // idle lets receivers update the card.
        app.sendBroadcast(new Intent("message").putExtra("message", json));
        TestSupport.idleFor(100);
    }

    @Test
    public void switchOnShowsTheWordAtScreenOffSlidingHidesItSwitchOffRemovesIt() throws Exception {
        turnLockOn();
        screen(Intent.ACTION_SCREEN_OFF);
        ScreenLockViewFrameLayout overlay = overlay();
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // With the SDK level left as it is, the card window is TYPE_APPLICATION_OVERLAY.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        // A fresh process shows 0 words learnt today, 1 in the day field and the no-streak text.
        assertEquals("0", text(overlay, R.id.tv_screen_learn_count));
        assertEquals("1", text(overlay, R.id.tv_screen_no_countinuous_day));
        assertEquals(app.getString(R.string.no_continuous_learning), text(overlay, R.id.tv_is_continue));
        String word = text(overlay, R.id.tv_lockscreen_word);
        // The phonogram shown is the one word.json gives for the shown word.
        assertEquals(phonetics().get(word), text(overlay, R.id.tv_lockscreen_phonogram));

        screen(Intent.ACTION_SCREEN_ON);
        // Screen on reuses the same window instead of adding another.
        assertSame(overlay, overlay());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        slideAway(overlay);
        assertEquals(View.GONE, overlay.getVisibility());

        // The card's menu, "turn off lock screen words", opens the drawer with the lock switch.
        screen(Intent.ACTION_SCREEN_OFF);
        // The card's more button opens a popup; clicking its content view chooses the menu entry.
        overlay.findViewById(R.id.ib_screen_center_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        // MainActivity already exists, so the started intent is delivered as a new intent instead
        // of building another page.
        main.newIntent(nextStartedActivity());
        // The drawer opens through an animation that only advances as frames are drawn.
        drawFrames(main.get().getWindow().getDecorView());
        assertTrue(((DrawerLayout) main.get().findViewById(R.id.drawer_layout)).isDrawerOpen(main.get().findViewById(R.id.ll_navigation)));
        main.get().findViewById(R.id.ll_lock_screen).performClick();
        // The switch now asks for the lock service to stop.
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request does not end a Robolectric service, so the test destroys it the way the
        // system would, and nulls the field so tearDown skips it.
        lockService.destroy();
        lockService = null;
        // Destroying the service removed its window.
        assertFalse(overlay.isAttachedToWindow());
        screen(Intent.ACTION_SCREEN_OFF);
        // With no service running, screen off adds no window.
        assertNull(overlay());
    }

    // A stock Android 6 device: without the overlay permission the card is a toast window, with
    // it a system window, and when the permission is taken back a toast window again.
    @Test
    public void androidSixPicksTheCardWindowByTheOverlayPermission() {
        // SDK_INT is forced to 23 (M) for this test's window type checks.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        startLockService();
        // The permission is read again at each screen off, not only when the service starts, as
        // the type changes below show.
        ShadowSettings.setCanDrawOverlays(false);
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) overlay().getLayoutParams()).type);
        ShadowSettings.setCanDrawOverlays(true);
        screen(Intent.ACTION_SCREEN_OFF);
        // With the permission granted on M, the card uses TYPE_SYSTEM_ERROR.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, ((WindowManager.LayoutParams) overlay().getLayoutParams()).type);
        ShadowSettings.setCanDrawOverlays(false);
        screen(Intent.ACTION_SCREEN_OFF);
        // Taking the permission back turns the card into a toast window again.
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) overlay().getLayoutParams()).type);
    }

    @Test
    public void screenEventsFollowTheLockSettingAndTheCountsFollowTheStudyRecord() {
        // The lock setting is off before the service starts, so screen off shows nothing.
        AppPrefs.setLock(false);
        startLockService();
        screen(Intent.ACTION_SCREEN_OFF);
        assertNull(overlay());

        AppPrefs.setLock(true);
        // Day of the year, the unit these study preferences take.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Studied today with 3 known words, last learnt today, on a 4-day streak: the card shows
        // 3, 4 and the continuous-learning text.
        AppPrefs.setPreEnterWordStudy(today);
        AppPrefs.setKnowStudyWord(3);
        AppPrefs.setLastTimesLearnDay(today);
        AppPrefs.setContinuousLearnDays(4);
        // Screen on shows it when screen off did not.
        screen(Intent.ACTION_SCREEN_ON);
        ScreenLockViewFrameLayout overlay = overlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("3", text(overlay, R.id.tv_screen_learn_count));
        assertEquals("4", text(overlay, R.id.tv_screen_no_countinuous_day));
        assertEquals(app.getString(R.string.continuous_learning), text(overlay, R.id.tv_is_continue));
        // Each showing moves on to the next lock-screen theme.
        assertEquals(2, LockPrefs.getNextThemeId(app));

        // Studied on an earlier day, last learnt two days ago: today's count starts again, the streak is broken.
        lockService.destroy();
        // A new service is started after these changes; with them, today's count reads 0 and the
        // day field reads 2.
        AppPrefs.setPreEnterWordStudy(today - 1);
        AppPrefs.setLastTimesLearnDay(today - 2);
        startLockService();
        screen(Intent.ACTION_SCREEN_OFF);
        overlay = overlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("0", text(overlay, R.id.tv_screen_learn_count));
        assertEquals("2", text(overlay, R.id.tv_screen_no_countinuous_day));
        assertEquals(app.getString(R.string.no_continuous_learning), text(overlay, R.id.tv_is_continue));
        // The theme id keeps advancing across service restarts: 2 after the first showing, 3 after
        // the second.
        assertEquals(3, LockPrefs.getNextThemeId(app));
    }

    @Test
    public void speakerOpensTheMainPageWhichTranslatesAndSpeaksTheWord() {
        // Shadows of every player created, so playback state can be checked per player.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The word is spoken from voice.wav under external storage; a 300 ms duration for it lets
        // the shadow player complete playback.
        File voice = new File(Environment.getExternalStorageDirectory(), "voice.wav");
        DataSource voiceSource = DataSource.toDataSource(voice.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(voiceSource, new ShadowMediaPlayer.MediaInfo(300, 0));
        // The app is not running: the main page starts from the card's tap.
        startLockService();
        screen(Intent.ACTION_SCREEN_OFF);
        ScreenLockViewFrameLayout overlay = overlay();
        String word = text(overlay, R.id.tv_lockscreen_word);

        overlay.findViewById(R.id.ib_lockscreen_voice).performClick();
        // Tapping the speaker hides the card as it starts the page.
        assertEquals(View.GONE, overlay.getVisibility());
        Intent opened = nextStartedActivity();
        assertEquals("screen_play_voice_click", opened.getStringExtra("source"));
        // Built from the started intent, as the page would start when the app is not running.
        View page = Robolectric.buildActivity(MainActivity.class, opened).setup().get().getWindow().getDecorView();
        assertEquals(word, text(page, R.id.et_main_input));
        // Waits for the translation result, then for a player on voice.wav to reach
        // PLAYBACK_COMPLETED.
        TestSupport.waitFor(() -> !text(page, R.id.tv_item_translate_result).isEmpty());
        TestSupport.waitFor(() -> {
            for (ShadowMediaPlayer player : players) {
                if (voiceSource.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void starAndMoreHandTheWordOverAndTheIconsShowTheirHint() {
        turnLockOn();
        screen(Intent.ACTION_SCREEN_OFF);
        ScreenLockViewFrameLayout overlay = overlay();
        String word = text(overlay, R.id.tv_lockscreen_word);

        // The star sends the word to the main page made by turnLockOn; its input is checked
        // without delivering the started intent.
        overlay.findViewById(R.id.ib_lockscreen_favorite).performClick();
        assertEquals("screen_favorite_click", nextStartedActivity().getStringExtra("source"));
        assertEquals(word, text(main.get().getWindow().getDecorView(), R.id.et_main_input));
        // stored with its own translation once that arrives
        TestSupport.waitFor(() -> !HistoryDao.getInstance(app).getFavorites().isEmpty());
        // The saved favourite pairs the lock word with the translation the page shows.
        NotebookMarkItem saved = HistoryDao.getInstance(app).getFavorites().get(0);
        assertEquals(word, saved.getInput());
        assertEquals(text(main.get().getWindow().getDecorView(), R.id.tv_item_translate_result), saved.getOutput());

        // Each screen off may show a new word, so the word is read again before the next button.
        screen(Intent.ACTION_SCREEN_OFF);
        word = text(overlay, R.id.tv_lockscreen_word);
        // More opens the main page with the word, and the test waits until its translation
        // appears.
        overlay.findViewById(R.id.ib_lockscreen_more).performClick();
        assertEquals("screen_more_click", nextStartedActivity().getStringExtra("source"));
        assertEquals(word, text(main.get().getWindow().getDecorView(), R.id.et_main_input));
        TestSupport.waitFor(() -> !text(main.get().getWindow().getDecorView(), R.id.tv_item_translate_result).isEmpty());

        screen(Intent.ACTION_SCREEN_OFF);
        // The study and translate icons only change the hint line; neither hides the card.
        overlay.findViewById(R.id.iv_enter_study).performClick();
        assertEquals(app.getString(R.string.left_slide_learning), text(overlay, R.id.tv_slide_up_unlock));
        overlay.findViewById(R.id.iv_enter_translate).performClick();
        assertEquals(app.getString(R.string.right_slide_details), text(overlay, R.id.tv_slide_up_unlock));
        // 3100 ms of simulated time, just over three seconds, brings back the default unlock hint.
        TestSupport.idleFor(3100);
        assertEquals(app.getString(R.string.slide_up_to_unlock), text(overlay, R.id.tv_slide_up_unlock));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void savedSentenceShowsWithItsTranslationAndOpensTheApp() {
        startLockService();
        // The app is not running; its first run saved the languages.
        HistoryDao.getInstance(app).saveLanguages(0, "detect", "fr");
        // Stored before the screen goes off, so the first showing carries the card; words_trans is
        // empty, so the translation must be fetched.
        AppPrefs.setMessage(message("sentence", "global", "good morning", "", "openApp"));
        screen(Intent.ACTION_SCREEN_OFF);
        View card = overlay().findViewById(R.id.sfl_push_message_no_image);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("good morning", text(card, R.id.tv_push_message_no_image_origin));
        assertEquals("Daily sentence", text(card, R.id.tv_screen_center_no_image_title));
        // The translation comes from the test server into fr, the target saved above.
        TestSupport.waitFor(() -> "bon matin".equals(text(card, R.id.tv_push_message_no_image_translate)));

        // The translate row opens the app; the card and the window hide and the stored message is
        // cleared to the empty string.
        card.findViewById(R.id.ll_translate).performClick();
        Intent opened = nextStartedActivity();
        assertEquals("screen_msg_open_app", opened.getStringExtra("source"));
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals("", AppPrefs.getMessage());
        MainActivity page = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The page built from that intent puts the message's source text in its input.
        assertEquals("good morning", text(page.getWindow().getDecorView(), R.id.et_main_input));
    }

    @Test
    public void broadcastCardsShowForThisCountryOpenTheirPageAndCancel() {
        startLockService();
        screen(Intent.ACTION_SCREEN_OFF);
        ScreenLockViewFrameLayout overlay = overlay();
        // A message for country FR adds no image card; the next one uses the default locale's
        // country.
        broadcastMessage(message("image", "FR", "Paris by night", "", "browser"));
        // findViewById returns null because no image card view has been added to the window.
        assertNull(overlay.findViewById(R.id.sfl_push_message_image));

        broadcastMessage(message("image", Locale.getDefault().getCountry(), "Paris by night", "", "browser"));
        View card = overlay.findViewById(R.id.sfl_push_message_image);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Paris by night", text(card, R.id.tv_message_push_image));
        assertEquals("Daily image", text(card, R.id.tv_screen_center_image_title));
        assertEquals("08:30", text(card, R.id.tv_push_message_image_time));
        // Tapping the card starts MainActivity with the message's action, web URL, id and channel
        // as extras; message_id goes from the string "7" to the int 7.
        card.performClick();
        Intent opened = nextStartedActivity();
        assertEquals("screen_lock_msg", opened.getStringExtra("action"));
        assertEquals("https://translate-api.example/news/7", opened.getStringExtra("web_url"));
        assertEquals(7, opened.getIntExtra("message_id", -1));
        assertEquals("pull", opened.getStringExtra("channel_name"));
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        MainActivity page = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The page opens the news URL by starting another activity with it as data.
        assertEquals(Uri.parse("https://translate-api.example/news/7"), shadowOf(page).getNextStartedActivity().getData());

        screen(Intent.ACTION_SCREEN_OFF);
        // A sentence that already carries its translation shows it at once, with no wait.
        broadcastMessage(message("sentence", "global", "thank you", "merci", "openApp"));
        View sentence = overlay.findViewById(R.id.sfl_push_message_no_image);
        assertEquals("merci", text(sentence, R.id.tv_push_message_no_image_translate));
        // Cancel hides only this card; the lock window stays visible.
        sentence.findViewById(R.id.ib_screen_center_no_image_cancel).performClick();
        assertEquals(View.GONE, sentence.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void sentenceArrivingWithoutNetworkIsTranslatedTenMinutesLater() {
        turnLockOn();
        // Sets the target language to fr before the message arrives.
        HistoryDao.getInstance(app).updateLanguage(0, 1, "fr");
        screen(Intent.ACTION_SCREEN_OFF);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network when the sentence comes in, so the card has its source text but an
        // empty translation.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcastMessage(message("sentence", "global", "good morning", "", "openApp"));
        View card = overlay().findViewById(R.id.sfl_push_message_no_image);
        assertEquals("", text(card, R.id.tv_push_message_no_image_translate));

        // The network comes back first; then 10 × 60 × 1000 = 600000 ms of simulated time pass,
        // and the translation appears afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        TestSupport.idleFor(10 * 60 * 1000);
        assertEquals("good morning", text(card, R.id.tv_push_message_no_image_origin));
        TestSupport.waitFor(() -> "bon matin".equals(text(card, R.id.tv_push_message_no_image_translate)));
    }

    @Test
    public void firebaseScreenMessageReachesTheLockScreen() {
        startLockService();
        screen(Intent.ACTION_SCREEN_OFF);
        View view = overlay().findViewById(R.id.tv_lockscreen_word);
        // Climbs from the word view through its parents until a ScreenCenterView is reached; it
        // throws if none encloses the word.
        while (!(view instanceof ScreenCenterView)) {
            view = (View) view.getParent();
        }
        ScreenCenterView center = (ScreenCenterView) view;
        // The app was installed a day before the message comes.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("install_time", System.currentTimeMillis() - 24 * 3600 * 1000L).apply();
        // A screenmessage for every country with id 5 and a source sentence, but no translation or
        // title.
        Map<String, String> data = new HashMap<>();
        data.put("type", "screenmessage");
        data.put("country", "global");
        data.put("message_id", "5");
        data.put("words_ori", "good night");
        // The message goes straight to onMessageReceived on a created service, as if Firebase had
        // delivered it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
        TestSupport.idleFor(100);
        // The centre view holds the message as pending, and the no-image card shows its source
        // text.
        assertEquals("5", center.pendingMessage.getMessage_id());
        assertEquals("good night", text(overlay().findViewById(R.id.sfl_push_message_no_image), R.id.tv_push_message_no_image_origin));
    }
}
