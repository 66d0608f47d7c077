/*
 * Drives FloatTranslateWindowActivity, the window the floating ball opens, against TestSupport's
 * server. Typed text is translated into the chosen target after a pause. The speakers, copy and
 * open-in-app buttons act on the source and result, and the close button obeys an AdsManager
 * config value. Tests that rely on first-run defaults call openAppOnce before openWindow, so
 * MainActivity has started and been torn down once. tearDown resets the config key so a value set
 * in one test does not reach the next.
 */
package com.solvonex.translator.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.SimpleLanguageBean;
import com.speech.tts.client.TtsUrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickTranslateWindowJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.freshProcess();
    }

    @After
    public void tearDown() {
        // Resets the key the close-button test sets to "99" and "-1".
        AdsManager.setConfigForTest("float_window_clickable_count_ctrl", null);
    }

    /** The user opens the app once after installing it, then leaves it. */
    private void openAppOnce() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("source", "welcome");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idleFor(500);
        // The main page runs its whole lifecycle to destroy, so the window opened next is the only
        // screen alive, as after the user leaves the app.
        main.pause().stop().destroy();
    }

    /** As the floating ball opens it (isHalf 0: a ball resting at the edge opens an empty window). */
    private FloatTranslateWindowActivity openWindow() {
        // NEW_TASK matches a start from outside an activity, which is how the ball opens the
        // window.
        Intent intent = new Intent(app, FloatTranslateWindowActivity.class).putExtra("isHalf", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(FloatTranslateWindowActivity.class, intent).setup().get();
    }

    private static String text(FloatTranslateWindowActivity window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void typedTextIsTranslatedAfterThePauseIntoTheChosenTarget() {
        openAppOnce();
        FloatTranslateWindowActivity window = openWindow();
        assertEquals("English", text(window, R.id.tv_float_button_translate_to_language));

        ((EditText) window.findViewById(R.id.et_float_button_translate_from_text)).setText("bonjour");
        // 400 ms of idle time is not enough and the result is still empty. This proves the request
        // waits for typing to pause rather than firing on each change.
        TestSupport.idleFor(400);
        assertEquals("", text(window, R.id.tv_float_translate_to_text_result));
        // waitFor keeps polling until the server's reply lands in the result view.
        TestSupport.waitFor(() -> "hello".equals(text(window, R.id.tv_float_translate_to_text_result)));

        // The target popup: Chinese Simplified, translated again at once.
        window.findViewById(R.id.tv_float_button_translate_to_language).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_view_popup_window);
        int chinese = -1;
        // If no item has that full name, the index stays -1; if several match, the last one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Chinese Simplified".equals(((SimpleLanguageBean) list.getAdapter().getItem(i)).getFullName())) {
                chinese = i;
            }
        }
        // Picking an item must close the popup, change the label and start a new translation with
        // no further typing.
        shadowOf(list).performItemClick(chinese);
        assertFalse(popup.isShowing());
        assertEquals("Chinese Simplified", text(window, R.id.tv_float_button_translate_to_language));
        TestSupport.waitFor(() -> "你好".equals(text(window, R.id.tv_float_translate_to_text_result)));

        // The window remembers the target.
        assertEquals("Chinese Simplified", text(openWindow(), R.id.tv_float_button_translate_to_language));
    }

    @Test
    public void speakersCopyAndOpenInAppActOnTheTexts() {
        openAppOnce();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the screen creates is recorded, so the test can inspect the one a
        // speaker made and count creations.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 500 ms duration, so playback ends after half a second of idle
        // time and the voice dialog closes on its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        FloatTranslateWindowActivity window = openWindow();
        ((EditText) window.findViewById(R.id.et_float_button_translate_from_text)).setText("bonjour");
        TestSupport.waitFor(() -> "hello".equals(text(window, R.id.tv_float_translate_to_text_result)));

        // The result's speaker reads it in the target language.
        window.findViewById(R.id.ib_float_button_translate_play_voice_two).performClick();
        Dialog voice = ShadowDialog.getLatestDialog();
        assertTrue(voice.isShowing());
        // The most recently created player belongs to the result speaker. Its data source must be
        // the URL TtsUrlBuilder builds for "hello" in "en".
        ShadowMediaPlayer speech = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(TtsUrlBuilder.buildAudioUrl("hello", "en")), speech.getDataSource());
        TestSupport.waitFor(() -> !voice.isShowing());
        // The finished speech's player is released.
        assertEquals(ShadowMediaPlayer.State.END, speech.getState());

        // The source is detected, so its speaker has no voice to read it with and says so.
        int created = players.size();
        window.findViewById(R.id.ib_float_button_translate_play_voice).performClick();
        assertEquals(created, players.size());
        TextView tip = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.no_support_voice_tip), tip.getText().toString());
        // The tip is dismissed so it does not sit over the window for the remaining steps.
        ShadowDialog.getLatestDialog().dismiss();

        window.findViewById(R.id.ib_float_translate_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copyToClipboard), ShadowToast.getTextOfLatestToast());

        // Open in app: the main page starts with the text and its translation.
        window.findViewById(R.id.ib_float_translate_open_in_main_app).performClick();
        Intent next = shadowOf(window).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The "float_window" source extra marks where the main page was opened from. The page
        // built from this intent must show both the input and its translation.
        assertEquals("float_window", next.getStringExtra("source"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idleFor(500);
        assertEquals("bonjour", ((EditText) main.findViewById(R.id.et_main_input)).getText().toString());
        assertEquals("hello", ((TextView) main.findViewById(R.id.tv_item_translate_result)).getText().toString());
    }

    @Test
    public void closeButtonClosesOnlyWhenTheConfigLetsIt() {
        // Each value is set before its window is opened. With "99" the close tap leaves the window
        // open; with "-1" it finishes.
        AdsManager.setConfigForTest("float_window_clickable_count_ctrl", "99");
        FloatTranslateWindowActivity held = openWindow();
        held.findViewById(R.id.ib_float_button_translate_cancel).performClick();
        assertFalse(held.isFinishing());

        AdsManager.setConfigForTest("float_window_clickable_count_ctrl", "-1");
        FloatTranslateWindowActivity free = openWindow();
        free.findViewById(R.id.ib_float_button_translate_cancel).performClick();
        assertTrue(free.isFinishing());
    }
}
