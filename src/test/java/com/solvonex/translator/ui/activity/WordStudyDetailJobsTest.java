/*
 * Tests WordStudyDetailActivity, the screen showing a word, its translation and a dictionary
 * entry, with a speaker for each text. It is reached once through the full path: translate a word
 * to French, mark it favourite and tap its row. Elsewhere it is opened with the extras the word
 * study detail button sends. Speech is checked by the size of voice.wav, which each playback
 * writes, against speechLength, and dictionary content by what the WebView last loaded. One test
 * points the app at its own local HttpServer through the translator.server.url property, then
 * restarts TestSupport's server.
 */
package com.solvonex.translator.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word detail screen, opened from a favourite's row. */
@RunWith(RobolectricTestRunner.class)
public class WordStudyDetailJobsTest {
    private File voice;

    /** The store is a singleton: forget it, so each test opens its own new install's database. */
    @After
    public void forgetTheStore() {
        TestSupport.freshProcess();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // forgetTheStore runs before as well as after each test, so even the first test opens a
        // new database.
        forgetTheStore();
        voice = new File(Environment.getExternalStorageDirectory(), "voice.wav");
        // Registering 300 ms of media info for this path lets the MediaPlayer shadow finish
        // playback, which closes the voice dialog.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private static View holderView(RecyclerView list, int position) {
        // Scrolling makes the row get bound, but findViewHolderForAdapterPosition stays null until
        // the layout after the scroll has run, hence the wait.
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks French as the text page's target, marks the translation of word, opens its row. */
    private Intent openFavoriteOf(String word) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(500);
        View page = main.getSupportFragmentManager().findFragmentByTag("text_translate").getView();
        page.findViewById(R.id.tv_choose_output_language).performClick();
        TestSupport.idleFor(500);
        Fragment chooser = main.getSupportFragmentManager().findFragmentByTag("choose_language");
        RecyclerView languages = (RecyclerView) chooser.getView().findViewById(R.id.rv_choose_language);
        // The loop has no bound: it walks rows until a shown one reads "French", passing over rows
        // that exist but are not shown.
        for (int i = 0; ; i++) {
            View row = holderView(languages, i).findViewById(R.id.ll_item_language);
            if (row.isShown() && "French".contentEquals(((TextView) row.findViewById(R.id.tv_item_language)).getText())) {
                row.performClick();
                break;
            }
        }
        TestSupport.idleFor(500);

        ((EditText) page.findViewById(R.id.et_main_input)).setText(word);
        page.findViewById(R.id.ib_main_translate_go).performClick();
        TextView result = (TextView) page.findViewById(R.id.tv_item_translate_result);
        // The result view is visible with text only once the reply has arrived.
        TestSupport.waitFor(() -> result.isShown() && result.getText().length() > 0);
        // The collect button stores the translation as a favourite. The next tap opens the
        // favourites page, whose first row is then this word.
        page.findViewById(R.id.ib_item_translate_result_collect).performClick();
        page.findViewById(R.id.iv_enter_favorite).performClick();
        TestSupport.idleFor(500);
        View favorites = main.getSupportFragmentManager().findFragmentByTag("favorites_fragment").getView();
        holderView((RecyclerView) favorites.findViewById(R.id.elv_favorites), 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(WordStudyDetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    private static String text(WordStudyDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a speaker and gives back the length of the speech it played. */
    private long speak(WordStudyDetailActivity activity, int speaker) {
        // Deleting the file first means the returned length reflects only this tap's speech.
        // File.length gives 0 if nothing was written.
        voice.delete();
        activity.findViewById(speaker).performClick();
        Dialog voiceDialog = ShadowDialog.getLatestDialog();
        assertTrue(voiceDialog.isShowing());
        // The voice dialog stays up while playback runs and closes when it ends, and only then is
        // the file read.
        TestSupport.waitFor(() -> !voiceDialog.isShowing());
        return voice.length();
    }

    /** The length of the stand-in server's speech for a text: 0.1 s of 16 kHz 16-bit tone a letter. */
    private static long speechLength(String text) {
        // 0.1 s of one 16 kHz 16-bit channel is 1600 two-byte samples, so 3200 bytes a letter,
        // plus a 44-byte header. "eau" gives 44 + 9600 = 9644 and "water" gives 16044.
        return 44 + text.length() * 3200;
    }

    @Test
    public void favoriteRowShowsTheWordItsTranslationDictionaryAndSpeaksTheTranslation() {
        WordStudyDetailActivity activity = Robolectric.buildActivity(WordStudyDetailActivity.class, openFavoriteOf("water")).setup().get();
        assertEquals("water", text(activity, R.id.tv_target_word));
        assertEquals("eau", text(activity, R.id.tv_target_result));
        WebView dictionary = (WebView) activity.findViewById(R.id.tv_text_translate_dictionary);
        // The dictionary entry loads asynchronously, so the test polls for the first loadData
        // call.
        TestSupport.waitFor(() -> shadowOf(dictionary).getLastLoadData() != null);
        assertTrue(shadowOf(dictionary).getLastLoadData().data.contains("the clear liquid"));

        assertEquals(speechLength("eau"), speak(activity, R.id.iv_voice_target_result));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Opens the screen the way word study's detail button does. */
    private static WordStudyDetailActivity openFromWordStudy(String word, String to, String translation) {
        // The source language is always "en". An empty translation leaves the screen to fetch one,
        // as the next test relies on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordStudyDetailActivity.class)
                .putExtra("target_from_short", "en").putExtra("target_word", word)
                .putExtra("target_to_short", to).putExtra("translate_output", translation);
        return Robolectric.buildActivity(WordStudyDetailActivity.class, intent).setup().get();
    }

    @Test
    public void freshTranslationFillsAnEmptyResultAndAMissingEntryLeavesTheDictionaryBlank() {
        WordStudyDetailActivity activity = openFromWordStudy("good morning", "de", "");
        // Both conditions are awaited, since the dictionary request and the translation can finish
        // in either order.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progress_bar_translate_dictionary_result).getVisibility() == View.GONE
                && text(activity, R.id.tv_target_result).length() > 0);
        assertEquals("gut Morgen", text(activity, R.id.tv_target_result));
        WebView dictionary = (WebView) activity.findViewById(R.id.tv_text_translate_dictionary);
        // Null load data means the WebView was never given any content.
        assertNull(shadowOf(dictionary).getLastLoadData());
    }

    /** The dictionary answers with an error reply, which has no query in it. */
    @Test
    public void dictionaryErrorReplyLeavesTheDictionaryBlank() throws Exception {
        // The replies wait for the gate, so the test sees the dictionary's progress bar first.
        Semaphore gate = new Semaphore(0);
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the server URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each handler blocks on the gate until the test releases a permit, so replies are
            // held while the progress bar is checked.
            gate.acquireUninterruptibly();
            // Every path gets the same error JSON with status 200.
            byte[] reply = "{\"error\":{\"code\":\"maxlag\",\"info\":\"Waiting for a database server\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("translator.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            WordStudyDetailActivity activity = openFromWordStudy("water", "fr", "eau");
            View progress = activity.findViewById(R.id.progress_bar_translate_dictionary_result);
            TestSupport.waitFor(() -> progress.getVisibility() == View.VISIBLE);
            // Two permits let two held requests through.
            gate.release(2);
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals("eau", text(activity, R.id.tv_target_result));
            assertNull(shadowOf((WebView) activity.findViewById(R.id.tv_text_translate_dictionary)).getLastLoadData());
        } finally {
            // Releasing again in finally frees any handler still waiting if an assertion failed,
            // so no handler thread stays blocked after the test.
            gate.release(2);
            server.stop(0);
            // Restarts TestSupport's server as setUp does, for the tests that follow.
            TestSupport.startServer();
        }
    }

    @Test
    public void eachSpeakerUsesItsOwnLanguageAndOneWithoutVoiceShowsTheTip() {
        WordStudyDetailActivity activity = openFromWordStudy("water", "la", "aqua");
        // the word is English, which has a voice; the translation is Latin, which has none
        assertEquals(speechLength("water"), speak(activity, R.id.iv_voice_target_word));
        voice.delete();
        // Latin has no voice, so this tap shows the tip dialog instead of speaking.
        activity.findViewById(R.id.iv_voice_target_result).performClick();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(activity.getString(R.string.no_support_voice_tip),
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, a second of idle time lets the dismissal complete before the
        // checks.
        TestSupport.idleFor(1000);
        assertFalse(tip.isShowing());
        // No speech file was written for the language without a voice.
        assertFalse(voice.exists());
    }
}
