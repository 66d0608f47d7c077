/*
 * Runs MainActivity's text-translation page end to end under Robolectric, with every HTTP call
 * routed through Network, a local HttpServer that logs each request, fails chosen hosts and
 * otherwise forwards to TestSupport.server. setUp points the "translator.server.url" property at
 * Network and tearDown points it back. The app's requests therefore arrive with the real host as
 * the first path segment, which is the segment requestsTo and enginesAsked filter on. Tests open
 * the activity, drive views by id, and check the screen, toasts, dialogs, started intents and
 * HistoryDao rows together. Audio playback is served by media info registered for two wav files,
 * and microphone input comes from a fake AudioRecord source set up in record.
 */
package com.solvonex.translator.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdsManager;
import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WindowWordActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextTranslateJobsTest {

    /**
     * Static so that one server serves every test in the class; setUp clears its logs and failures
     * instead of starting another one.
     */
    private static Network network;

    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;
    /**
     * The AudioRecord the app creates, captured by the source provider in record so that events
     * can be posted to it.
     */
    private AudioRecord microphone;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // a fresh install in a new process: the store opens this test's files, no page from an
        // earlier test listens for events
        TestSupport.freshProcess();
        // Created lazily on the first test; later tests reuse the same server and port.
        if (network == null) {
            network = new Network();
        }
        // Requests, down hosts and canned answers left from an earlier test would change which
        // engines look failed, so all three are reset.
        network.requests.clear();
        network.down.clear();
        network.answers.clear();
        // Set before open(), so the app resolves every request against Network from its first
        // call.
        System.setProperty("translator.server.url", network.baseUrl());
        // the device plays the audio files the app downloads
        for (String name : new String[]{"voice.wav", "voice_microsoft.wav"}) {
            // The app reads and writes these files under external storage, so the registered path
            // must match that exact location.
            String path = new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Closes the activity so that no page from this test stays alive into the next one.
            controller.pause().stop().destroy();
        }
        // Gives later test classes TestSupport's server directly again.
        System.setProperty("translator.server.url", TestSupport.server.baseUrl());
        // Undoes the ad config and the full-ad flag, which only the rate-prompt test sets.
        AdsManager.setConfigForTest("five_dialog", null);
        AdsManager.setFullAdLoadedForTest(false);
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.idleFor(500);
        page = activity.getSupportFragmentManager().findFragmentByTag("text_translate").getView();
    }

    /**
     * The return type is inferred at each call site, so a wrong expected type fails only when the
     * value is used.
     */
    private <T extends View> T view(int id) {
        return page.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(String text) {
        ((EditText) view(R.id.et_main_input)).setText(text);
    }

    private void translate(String text) {
        type(text);
        view(R.id.ib_main_translate_go).performClick();
        waitForResult();
    }

    private void waitForResult() {
        // Checks visibility alone, so a card that is already visible passes at once, even if it
        // still shows older text.
        TestSupport.waitFor(() -> view(R.id.cv_main_translate_result).getVisibility() == View.VISIBLE);
    }

    private List<String> requestsTo(String host) {
        // Matches on "/host/" as the path prefix, since Network logs each path with the target
        // host as its first segment.
        return network.requests.stream().filter(r -> r.startsWith("/" + host + "/")).collect(Collectors.toList());
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void waitForSpeechEnd() {
        // Looks at the newest dialog only; the speech dialog must be the last one shown.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The rows of the language list as shown: letter and header titles, then language names. */
    private List<String> languageRows() {
        // One adapter position can show a tip title, a language row, or both. When both are
        // visible the title is added before the name, so the list reads in screen order.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_choose_language);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = languageRow(list, i);
            if (row.findViewById(R.id.tv_item_language_tip).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.tv_item_language_tip)).getText().toString());
            }
            if (row.findViewById(R.id.ll_item_language).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.tv_item_language)).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Unlike a wait for binding, this idles a fixed 50 ms after scrolling and then expects the
     * holder to exist.
     */
    private View languageRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a language label, then the named language in the list that opens. */
    private void choose(int label, String name) {
        view(label).performClick();
        TestSupport.idleFor(200);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_choose_language);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = languageRow(list, i).findViewById(R.id.ll_item_language);
            // Hidden language parts are skipped, so a tip title never matches a language name.
            if (row.getVisibility() == View.VISIBLE
                    && name.equals(((TextView) row.findViewById(R.id.tv_item_language)).getText().toString())) {
                row.performClick();
                TestSupport.idleFor(200);
                return;
            }
        }
        // Reached only when no visible row carries the name.
        fail(name + " is not listed");
    }

    @Test
    public void translateShowsTheResultAndSavesAHistoryRow() {
        open();
        translate("pomme");
        assertEquals("apple", text(R.id.tv_item_translate_result));
        // Position 0 of the history list is the newest row, the one just written.
        assertEquals("pomme", HistoryDao.getInstance(activity).getHistoryList().get(0).getInput());
        assertEquals("apple", HistoryDao.getInstance(activity).getHistoryList().get(0).getOutput());

        // the keyboard's done key translates too
        type("livre");
        ((EditText) view(R.id.et_main_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForResult();
        assertEquals("book", text(R.id.tv_item_translate_result));
    }

    @Test
    public void aNewTranslationOffersTheRatePromptOnceAFullAdMayShow() throws Exception {
        // Config "1" for five_dialog together with a loaded full ad is what lets the prompt appear
        // after a translation.
        AdsManager.setConfigForTest("five_dialog", "1");
        AdsManager.setFullAdLoadedForTest(true);
        open();
        translate("pomme");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Counts the dialogs shown so far. After "dislike", the next translation must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        prompt.findViewById(R.id.btn_dislike).performClick();
        assertFalse(prompt.isShowing());
        translate("livre");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // with the store on the phone, "Rate" opens the app's store page and closes the prompt
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        TestSupport.addViewHandler(new ComponentName("com.android.vending", "Store"), "market");
        // Turns the prompt back on, since the "dislike" answer left it off.
        AppPrefs.setRateDialogEnabled(true);
        translate("chat");
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btn_rate).performClick();
        assertFalse(prompt.isShowing());
        // The referrer is URL-encoded: "%3D" is "=", so it reads utm_source=dialog_five.
        assertEquals("market://details?id=com.solvonex.translator&referrer=utm_source%3Ddialog_five",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chooseLanguagesUpdatesTheLabelsAndThePairAndTranslatesAgain() {
        open();
        translate("apple");
        choose(R.id.tv_choose_output_language, "French");
        assertEquals("French", text(R.id.tv_choose_output_language));
        // The chosen pair is persisted at once: row 0 of the chosen languages holds "fr" under
        // "target".
        assertEquals("fr", HistoryDao.getInstance(activity).getChooseLanguage(0).getAsString("target"));
        // Changing the target translates the shown word again without a tap on go.
        TestSupport.waitFor(() -> "pomme".equals(text(R.id.tv_item_translate_result)));

        view(R.id.tv_choose_input_language).performClick();
        TestSupport.idleFor(200);
        List<String> rows = languageRows();
        // Expected order: the "Recently used" header, Auto detect, the French just chosen, then
        // letter headers, each followed by its languages.
        assertEquals(Arrays.asList("Recently used", "Auto detect", "French", "B", "Belarusian", "C", "Chinese Simplified"),
                rows.subList(0, 7));
        assertTrue(rows.containsAll(Arrays.asList("E", "English", "S", "Spanish")));
        // an ad config without the chooser's field 7 closes it as no config does
        AppPrefs.setSpecialConfig("0,0,0,0,0,0");
        activity.onBackPressed();
        TestSupport.idleFor(200);
        AppPrefs.setSpecialConfig("");

        choose(R.id.tv_choose_input_language, "German");
        assertEquals("German", text(R.id.tv_choose_input_language));
        // A source change is stored under "origin" in the same row 0 that holds the target.
        assertEquals("de", HistoryDao.getInstance(activity).getChooseLanguage(0).getAsString("origin"));
    }

    @Test
    public void firstLaunchTargetsTheDeviceLanguage() {
        Locale device = Locale.getDefault();
        // The default locale is read when the activity first opens, so it must be set before
        // open().
        Locale.setDefault(Locale.FRANCE);
        try {
            open();
        } finally {
            // Restored in finally, so a failing open() cannot leave French as the default for
            // later tests.
            Locale.setDefault(device);
        }
        assertEquals("French", text(R.id.tv_choose_output_language));
        assertEquals("fr", HistoryDao.getInstance(activity).getChooseLanguage(0).getAsString("target"));
    }

    @Test
    public void swapExchangesTheLanguagesAndTranslatesAgain() {
        open();
        choose(R.id.tv_choose_input_language, "French");
        translate("pomme");
        // Cleared so that the single request awaited below is the one the swap triggers.
        network.requests.clear();

        view(R.id.ib_main_translate_icon_change).performClick();
        assertEquals("English", text(R.id.tv_choose_input_language));
        assertEquals("French", text(R.id.tv_choose_output_language));
        assertEquals("en", HistoryDao.getInstance(activity).getChooseLanguage(0).getAsString("origin"));
        assertEquals("fr", HistoryDao.getInstance(activity).getChooseLanguage(0).getAsString("target"));
        // The swap retranslates by itself; exactly one engine request is expected.
        TestSupport.waitFor(() -> requestsTo("translate.googleapis.com").size() == 1);
        assertTrue(requestsTo("translate.googleapis.com").get(0).contains("tl=fr"));
    }

    @Test
    public void copyAndShareTheResult() {
        open();
        translate("pomme");

        view(R.id.ib_item_translate_result_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("apple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast text is checked as well as the clip.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        view(R.id.ib_item_translate_result_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is carried inside the chooser intent's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("apple", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speakTheSourceAndTheResult() {
        open();
        choose(R.id.tv_choose_input_language, "French");
        translate("pomme & livre");

        // the whole text is sent, "&" included
        view(R.id.ib_main_voice).performClick();
        // The speech dialog opens as soon as the voice button is tapped and closes when playback
        // ends.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForSpeechEnd();
        // The query keeps its raw encoding, so a space appears as %20 and "&" as %26. The source
        // voice is fr-FR.
        assertTrue(requestsTo("translate.google.com").get(0).endsWith("tl=fr-FR&client=tw-ob&q=pomme%20%26%20livre"));

        view(R.id.ib_item_translate_result_play_voice).performClick();
        waitForSpeechEnd();
        // The second speech request reads the English result with the en-US voice.
        assertTrue(requestsTo("translate.google.com").get(1).endsWith("tl=en-US&client=tw-ob&q=apple%20%26%20book"));

        // Latin has no voice
        choose(R.id.tv_choose_input_language, "Latin");
        view(R.id.ib_main_voice).performClick();
        // For a language without a voice, a message dialog appears instead of a speech request.
        assertEquals("This language does not support speech yet.", dialogText(android.R.id.message));
    }

    @Test
    public void dictionaryLoadsTheWordsEntryAndTheTitleTogglesIt() {
        open();
        translate("apple");
        // The entry is loaded into the WebView in the background, so the test waits for loadData
        // to have been called.
        TestSupport.waitFor(() -> shadowOf((WebView) view(R.id.tv_text_translate_dictionary)).getLastLoadData() != null);
        assertTrue(shadowOf((WebView) view(R.id.tv_text_translate_dictionary)).getLastLoadData().data
                .contains("a round fruit with red, green or yellow skin"));
        // The entry is loaded, but the panel starts folded.
        assertEquals(View.GONE, view(R.id.fl_web_view).getVisibility());

        view(R.id.ll_detail_trans_title).performClick();
        assertEquals(View.VISIBLE, view(R.id.fl_web_view).getVisibility());
        view(R.id.ll_detail_trans_title).performClick();
        assertEquals(View.GONE, view(R.id.fl_web_view).getVisibility());

        // a new word folds an open panel, and the next tap opens it again
        view(R.id.ll_detail_trans_title).performClick();
        translate("book");
        assertEquals(View.GONE, view(R.id.fl_web_view).getVisibility());
        view(R.id.ll_detail_trans_title).performClick();
        assertEquals(View.VISIBLE, view(R.id.fl_web_view).getVisibility());
    }

    // The word window's "add to favorites" opens this page, which stores the word with its own
    // translation once that arrives, not the result shown before.
    @Test
    public void wordWindowFavoriteStoresTheWordsOwnTranslation() {
        open();
        choose(R.id.tv_choose_output_language, "French");
        translate("house");
        // The word arrives as JSON in the "message" extra, under the key words_ori.
        Intent word = new Intent(activity, WindowWordActivity.class).putExtra("message", "{\"words_ori\":\"friend\"}");
        Robolectric.buildActivity(WindowWordActivity.class, word).setup().get()
                .findViewById(R.id.tv_window_word_favorite).performClick();
        // The favourite is checked only after the word's own result ("ami") replaces "maison" on
        // the page.
        TestSupport.waitFor(() -> "ami".equals(text(R.id.tv_item_translate_result)));
        List<NotebookMarkItem> favorites = HistoryDao.getInstance(activity).getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("friend", favorites.get(0).getInput());
        assertEquals("ami", favorites.get(0).getOutput());
    }

    @Test
    public void dailyWordShowsChangesSpeaksAndTranslates() {
        open();
        // The daily word must come from these twenty words.
        List<String> words = Arrays.asList("apple", "book", "water", "friend", "house", "cat", "dog", "school",
                "teacher", "music", "happy", "beautiful", "learn", "travel", "family", "morning", "night", "sun",
                "moon", "tree");
        String first = text(R.id.tv_word);
        assertTrue(first, words.contains(first));
        // The pick may repeat the current word, so the test taps up to 30 times until the word
        // changes.
        for (int i = 0; i < 30 && text(R.id.tv_word).equals(first); i++) {
            view(R.id.btn_change_word).performClick();
        }
        String word = text(R.id.tv_word);
        assertNotEquals(first, word);
        assertTrue(word, words.contains(word));

        view(R.id.btn_change_word_voice).performClick();
        waitForSpeechEnd();
        // These words need no encoding, so the raw word appears as it is at the end of the speech
        // query.
        assertTrue(requestsTo("translate.google.com").get(0).endsWith("tl=en-US&client=tw-ob&q=" + word));

        // Tapping the daily-word card puts the word in the input and translates it.
        view(R.id.fl_every_word).performClick();
        waitForResult();
        assertEquals(word, text(R.id.et_main_input));
    }

    /**
     * Plays the microphone and the finger: holds the talk button while the AudioRecord reads the
     * samples given and posts its period events, sliding up by slideUp px before letting go.
     */
    private void record(short level, int periods, int slideUp) throws Exception {
        // The provider runs when the app builds its AudioRecord; it stores that record in
        // microphone for the event posting below.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                private int sample;

                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    // Writes 16-bit samples low byte first. The i + 1 bound leaves an odd trailing
                    // byte untouched.
                    for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                        // Example: with level 8000 and sample 4, sin(2π·440·4/16000) = sin(0.691)
                        // ≈ 0.637, giving about 5099. Level 0 gives only zeros, which is the
                        // silent case.
                        short value = (short) (Math.sin(2 * Math.PI * 440 * sample++ / 16000) * level);
                        audioData[i] = (byte) value;
                        audioData[i + 1] = (byte) (value >> 8);
                    }
                    // Always reports the full requested size as read.
                    return sizeInBytes;
                }
            };
        });
        // The talk button lives in the voice dialog, so it is taken from the newest dialog.
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.iv_voice_translate_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        // The method is private and static, so it is found by its five parameter types and made
        // accessible before it is invoked.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
                int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < periods; i++) {
            // The record is wrapped in a WeakReference, the form this method expects for its
            // target. The 120 ms idle lets the app handle each event before the next one.
            post.invoke(null, new WeakReference<>(microphone), 3, 0, 0, null);
            TestSupport.idleFor(120);
        }
        // The finger moves to y = 200 - slideUp and is lifted there. A slideUp of 150 ends at y =
        // 50, which the cancel case relies on.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_MOVE, 10, 200 - slideUp, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 200 - slideUp, 0));
    }

    /** Plays the system's permission dialog: the user allows what the app asks for. */
    private void allowRequestedPermission() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The permission request is started as an activity for result, so the names are read from
        // that intent's extra.
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Grants the permissions on the shadow before delivering the result, so the app's next
        // permission check sees them as held.
        shadowOf(activity).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void voiceInputRecordsRecognisesAndTranslates() throws Exception {
        open();
        choose(R.id.tv_choose_input_language, "English");
        choose(R.id.tv_choose_output_language, "French");

        view(R.id.iv_voice_translate).performClick();
        // Storage is asked first and the microphone second, so each request is answered in turn.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        allowRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        allowRequestedPermission();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Ten periods of a 440-cycle tone at level 8000, released without sliding.
        record((short) 8000, 10, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForResult();
        // The recognition request carries the source as en-US.
        assertTrue(requestsTo("speech.platform.bing.com").get(0).contains("language=en-US"));
        String heard = text(R.id.et_main_input);
        // The recognised text comes from the server's answer, which reports the length of the
        // audio.
        assertTrue(heard, heard.matches("audio of \\d+ seconds"));
        // A recognised phrase is translated and saved like typed text.
        assertEquals(heard, HistoryDao.getInstance(activity).getHistoryList().get(0).getInput());
    }

    @Test
    public void voiceInputWithoutAVoiceCancelledOrSilentGivesTheCodesAnswers() throws Exception {
        open();
        // the source "detect" has no voice: the dialog offers the languages that have one
        view(R.id.iv_voice_translate).performClick();
        assertEquals("Auto detect does not support voice input yet.", dialogText(R.id.tv_language_dialog_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_support_language).performClick();
        TestSupport.idleFor(200);
        List<String> rows = languageRows();
        assertTrue(rows.contains("English"));
        // Only languages that have a voice are offered, so Latin is absent.
        assertFalse(rows.contains("Latin"));
        activity.onBackPressed();
        TestSupport.idleFor(200);
        choose(R.id.tv_choose_input_language, "English");

        // sliding up before letting go cancels: nothing is sent
        view(R.id.iv_voice_translate).performClick();
        // The first tap stopped at the no-voice dialog, so both permissions are asked here for the
        // first time. The silence round below asks for none, because both are granted by then.
        allowRequestedPermission();
        allowRequestedPermission();
        record((short) 8000, 5, 150);
        // The dialog's tip has switched to the cancel wording before release.
        assertEquals("Release to cancel", dialogText(R.id.tv_dialog_voice_tip));
        // Gives any upload time to arrive, so an empty request list means nothing was sent.
        TestSupport.idleFor(500);
        assertTrue(requestsTo("speech.platform.bing.com").isEmpty());

        // silence: "No Match" and an empty input
        view(R.id.iv_voice_translate).performClick();
        record((short) 0, 5, 0);
        TestSupport.waitFor(() -> "No Match".equals(ShadowToast.getTextOfLatestToast()));
        // Silence is still uploaded once; the "No Match" comes from the answer.
        assertEquals(1, requestsTo("speech.platform.bing.com").size());
        assertEquals("", text(R.id.et_main_input));
    }

    @Test
    public void clearRealtimeAndHistoryBehaveAsWritten() {
        open();
        translate("pomme");
        translate("livre");

        // an ad config without the clear button's field 8 clears as no config does
        AppPrefs.setSpecialConfig("0,0,0,0,0,0");
        view(R.id.ib_main_clear).performClick();
        AppPrefs.setSpecialConfig("");
        assertEquals("", text(R.id.et_main_input));
        assertEquals(View.GONE, view(R.id.cv_main_translate_result).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fl_every_word).getVisibility());

        // the user types and erases: the history list shows under the empty input, newest first;
        // a tap restores a row
        type("x");
        // Typing and then erasing fires the text-change handling that shows the history list.
        type("");
        RecyclerView history = view(R.id.rv_main_record_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        TestSupport.idleFor(100);
        assertEquals("livre", ((TextView) history.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_item_history_input)).getText().toString());
        // Position 1 is the older row, "pomme", whose saved result "apple" comes back with it.
        history.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_item_history).performClick();
        assertEquals("pomme", text(R.id.et_main_input));
        assertEquals("apple", text(R.id.tv_item_translate_result));

        // a long press deletes one row
        type("");
        TestSupport.idleFor(100);
        // The row of "livre" at position 0 is long-pressed, and its deletion leaves one row in the
        // store.
        history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_item_history).performLongClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_item_popup_choice_del_current).performClick();
        assertEquals(1, HistoryDao.getInstance(activity).getHistoryList().size());

        // realtime on in the drawer: 3 to 6 characters translate after a pause
        activity.findViewById(R.id.ll_realtime).performClick();
        assertTrue(AppPrefs.isRealtimeTranslate());
        network.requests.clear();
        type("chat");
        // Waits past the pause after typing that realtime translation needs.
        TestSupport.idleFor(600);
        TestSupport.waitFor(() -> requestsTo("translate.googleapis.com").size() == 1);
        // "chat" has four characters, inside the 3 to 6 range, so one request goes out.
        assertTrue(requestsTo("translate.googleapis.com").get(0).endsWith("q=chat"));
        // the card shows the result without the go button; no history row is written
        waitForResult();
        assertEquals("cat", text(R.id.tv_item_translate_result));
        // The realtime result leaves the history count unchanged.
        assertEquals(1, HistoryDao.getInstance(activity).getHistoryList().size());
        // "catalogue" has nine characters, above the range, so no further request follows.
        type("catalogue");
        TestSupport.idleFor(600);
        assertEquals(1, requestsTo("translate.googleapis.com").size());
    }

    /**
     * The engine hosts in the order the fallback chain is expected to try them.
     */
    private static final List<String> ENGINES = Arrays.asList("translate.googleapis.com",
            "api.microsofttranslator.com", "translation.googleapis.com");

    /** The engine hosts asked since the last clear, in order. */
    private List<String> enginesAsked() {
        // The first path segment is the host; requests to other hosts are dropped from the list.
        return network.requests.stream().map(r -> r.split("/")[1]).filter(ENGINES::contains).collect(Collectors.toList());
    }

    @Test
    public void aFailingEngineHandsOnToTheNextInTheChain() {
        open();
        choose(R.id.tv_choose_output_language, "French");
        // Google's free endpoint returns 503, so Microsoft answers and only the first two engines
        // are asked.
        network.down.add("translate.googleapis.com");
        network.requests.clear();
        translate("apple");
        assertEquals("pomme", text(R.id.tv_item_translate_result));
        assertEquals(ENGINES.subList(0, 2), enginesAsked());

        network.down.add("api.microsofttranslator.com");
        network.requests.clear();
        translate("book");
        assertEquals("livre", text(R.id.tv_item_translate_result));
        // With the first two hosts down, the third engine gives "livre".
        assertEquals(ENGINES, enginesAsked());

        network.down.add("translation.googleapis.com");
        network.requests.clear();
        type("water");
        view(R.id.ib_main_translate_go).performClick();
        TestSupport.waitFor(() -> "microsoft interface is failure".equals(ShadowToast.getTextOfLatestToast()));
        // With all three down, Microsoft is tried a second time before the failure toast, and the
        // card stays hidden.
        assertEquals(Arrays.asList("translate.googleapis.com", "api.microsofttranslator.com",
                "translation.googleapis.com", "api.microsofttranslator.com"), enginesAsked());
        assertEquals(View.GONE, view(R.id.cv_main_translate_result).getVisibility());

        // Keyed Google's own error shape, not the one the app reads, hands on the same way.
        network.answers.put("translation.googleapis.com", "403 {\"error\":{\"code\":403,\"message\":\"API key not valid.\"}}");
        network.requests.clear();
        type("house");
        view(R.id.ib_main_translate_go).performClick();
        TestSupport.waitFor(() -> enginesAsked().size() == 4);
        assertEquals("api.microsofttranslator.com", enginesAsked().get(3));
    }

    @Test
    public void aTargetOfOneEngineOnlyTriesThatEngineAlone() {
        open();
        // With every engine down, the requests show which engines a target is allowed.
        network.down.addAll(ENGINES);
        choose(R.id.tv_choose_output_language, "Latin");
        network.requests.clear();
        type("apple");
        view(R.id.ib_main_translate_go).performClick();
        TestSupport.waitFor(() -> "google api response empty".equals(ShadowToast.getTextOfLatestToast()));
        // Latin is tried only on the two Google hosts.
        assertEquals(Arrays.asList("translate.googleapis.com", "translation.googleapis.com"), enginesAsked());

        network.requests.clear();
        // Choosing the target retranslates by itself; Chinese Simplified tries Microsoft twice.
        choose(R.id.tv_choose_output_language, "Chinese Simplified");
        TestSupport.waitFor(() -> "microsoft interface is failure".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("api.microsofttranslator.com", "api.microsofttranslator.com"), enginesAsked());
    }

    @Test
    public void emptyTooLongAndOfflineInputGetTheCodesOwnAnswers() {
        open();
        network.requests.clear();
        // An empty input and an all-blank input send nothing. The long text gets a dialog instead.
        view(R.id.ib_main_translate_go).performClick();
        type("   ");
        view(R.id.ib_main_translate_go).performClick();
        type("this text is longer than the limit");
        view(R.id.ib_main_translate_go).performClick();
        assertEquals("The text is too long to translate at once.", dialogText(android.R.id.message));
        TestSupport.idleFor(500);
        // The idle makes sure that no late request from these three taps is missed.
        assertTrue(enginesAsked().isEmpty());
        assertEquals(View.GONE, view(R.id.cv_main_translate_result).getVisibility());

        // no network: the code says so, and every engine fails in turn
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        network.down.addAll(ENGINES);
        type("apple");
        view(R.id.ib_main_translate_go).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> "microsoft interface is failure".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void speechFallsBackToTheSecondEngine() {
        open();
        translate("pomme");
        network.down.add("translate.google.com");
        // The first speech host is down, so the app falls back to the second one.
        view(R.id.ib_item_translate_result_play_voice).performClick();
        waitForSpeechEnd();
        // translate.google.com is tried three times before the second host is used.
        assertEquals(3, requestsTo("translate.google.com").size());
        // The second host takes the text and the en-US language as text= and lang= parameters.
        assertTrue(requestsTo("tts.speech.example").get(0).endsWith("text=apple&lang=en-US"));
    }

    @Test
    public void aWordWithoutAnEntryKeepsTheDictionaryClosed() {
        open();
        translate("pomme");
        // The lookup is finished once its progress bar is gone.
        TestSupport.waitFor(() -> view(R.id.progress_bar_translate_dictionary_result).getVisibility() == View.GONE);
        view(R.id.ll_detail_trans_title).performClick();
        assertEquals(View.GONE, view(R.id.fl_web_view).getVisibility());
        // No entry was ever loaded into the WebView.
        assertNull(shadowOf((WebView) view(R.id.tv_text_translate_dictionary)).getLastLoadData());
    }

    /**
     * Plays the network between the app and the stand-in server: records each request's path and
     * query, and answers 503 for the hosts in down; the rest go on to the stand-in server.
     */
    private static final class Network {
        /**
         * Server threads add entries while the test thread reads, hence the synchronized list.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final Set<String> down = ConcurrentHashMap.newKeySet();
        /** A host's canned answer: "STATUS BODY". */
        final Map<String, String> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        Network() {
            try {
                // Port 0 lets the system pick a free port; baseUrl reads it back. A backlog of 0
                // uses the system default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // A single context at "/" receives every path, whatever host segment it starts with.
            server.createContext("/", this::handle);
            server.start();
        }

        String baseUrl() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        private void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            // The raw path and query stay percent-encoded, which is why the tests compare encoded
            // text such as %20%26.
            requests.add(query == null ? path : path + "?" + query);
            // The body is read in full first, so it can be forwarded to the next server.
            byte[] body = read(exchange.getRequestBody());
            int status = 503;
            byte[] answer = new byte[0];
            String type = "text/plain";
            // The first path segment names the host. For "403 {...}", the status is 403 and the
            // body starts after the space.
            String canned = answers.get(path.split("/")[1]);
            if (canned != null) {
                status = Integer.parseInt(canned.substring(0, 3));
                answer = canned.substring(4).getBytes(StandardCharsets.UTF_8);
            } else if (!down.contains(path.split("/")[1])) {
                HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server.baseUrl()
                        + exchange.getRequestURI()).openConnection();
                connection.setRequestMethod(exchange.getRequestMethod());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                if (body.length > 0) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                status = connection.getResponseCode();
                type = connection.getContentType();
                // HttpURLConnection throws on getInputStream for statuses of 400 and above, so
                // those bodies come from the error stream.
                answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer treats -1 as "no body", while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            exchange.close();
        }

        private static byte[] read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The error stream can be null, in which case an empty array comes back.
            if (in != null) {
                in.transferTo(out);
                in.close();
            }
            return out.toByteArray();
        }
    }
}
