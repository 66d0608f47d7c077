/*
 * Drives the voice translation fragment as a user would. Each test opens it in a bare
 * FragmentActivity, presses a side's button, feeds the recorder about a second of synthetic audio,
 * releases the button and waits for the progress bar to hide. Results are checked in two places:
 * the history store, whose voice records carry a source label, a result and a display side, and
 * the media players the page creates. The create listener captures those players so their data
 * source can be compared with the speech URL for the translated text. setUp runs before open(), so
 * the stored languages, the fake recorder source and the player hooks are all in place when the
 * fragment starts.
 */
package com.solvonex.translator.ui.fragment;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.model.VoiceHistoryBean;
import com.speech.tts.client.TtsUrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice page: hold a side's button and talk; the take is recognised, translated, spoken and kept. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTranslateJobsTest {
    /**
     * Replaced by each open(); closePage() tears down whichever page was opened last.
     */
    private ActivityController<FragmentActivity> controller;
    private View page;
    /**
     * The recorder the fragment created, captured by the source provider; talk() aims its events
     * at it, so the page must have created it before talk() runs.
     */
    private AudioRecord microphone;
    /**
     * Every MediaPlayer created during the test, in creation order; tests index it to find the
     * player that spoke the result.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.freshProcess();
        HistoryDao.getInstance(RuntimeEnvironment.getApplication()).saveLanguages(1, "en-US", "fr-FR");
        // Every data source gets a 300 ms duration and no preparation delay, so spoken results can
        // prepare and finish while the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the microphone hears a sound
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    // Writes every second byte, starting one past the offset, with a repeating
                    // nonzero pattern and leaves the bytes in between as they were.
                    for (int i = offsetInBytes + 1; i < offsetInBytes + sizeInBytes; i += 2) {
                        audioData[i] = (byte) (i % 16 * 8);
                    }
                    // Reporting the whole request as filled means reads never come back short,
                    // blocking or not.
                    return sizeInBytes;
                }
            };
        });
    }

    @After
    public void closePage() {
        // Runs after the test body, so in the reopening test it closes the second page; the test
        // body already destroyed the first.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new VoiceTranslateFragment()).commitNow();
        // Gives queued main-thread work half a second of simulated time before the button is
        // looked up.
        TestSupport.idleFor(500);
        // The root view, so later lookups reach any view in the window, including the progress
        // bar.
        page = controller.get().findViewById(R.id.btn_voice_translate_one).getRootView();
    }

    private void touch(int button, int action) {
        View view = page.findViewById(button);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Events are aimed at the button's centre in screen coordinates, so the release lands over
        // the button; both times are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    /** Holds the button for a second of sound and lets go over it. */
    private void talk(int button) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN);
        // postEventFromNative is private, so reflection is used to raise the recorder's event the
        // way its native side would.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
                int.class, Object.class);
        post.setAccessible(true);
        // Eight events with 120 ms of simulated time after each make 8 × 120 = 960 ms, about one
        // second of holding.
        for (int i = 0; i < 8; i++) {
            // The captured recorder goes in wrapped in a WeakReference, the form the private
            // method takes; the code 3 and the zero arguments are passed as they stand.
            post.invoke(null, new WeakReference<>(microphone), 3, 0, 0, null);
            TestSupport.idleFor(120);
        }
        touch(button, MotionEvent.ACTION_UP);
    }

    private void waitForAnswer() {
        // The answer counts as handled once the progress bar is no longer shown; waitFor polls
        // until then.
        TestSupport.waitFor(() -> !page.findViewById(R.id.progress_bar_voice_translate).isShown());
    }

    private static DataSource spoken(String text, String language) {
        // The speech URL the client library builds for that text and language, wrapped as a player
        // data source so the two compare equal.
        return DataSource.toDataSource(TtsUrlBuilder.buildAudioUrl(text, language));
    }

    private List<VoiceHistoryBean> kept() {
        // Read fresh from the store on each call, so assertions see the latest records.
        return HistoryDao.getInstance(RuntimeEnvironment.getApplication()).getVoiceHistory();
    }

    // The left side's take is translated into the right side's language, spoken in it, and kept;
    // each spoken result's player is let go when done, and a page opened after this one closed
    // records as well.
    @Test
    public void aTakeIsTranslatedSpokenAndKeptAlsoOnAReopenedPage() throws Exception {
        open();
        talk(R.id.btn_voice_translate_one);
        waitForAnswer();
        assertEquals(1, kept().size());
        // The stored source is a label carrying the take's length in seconds; the assertion
        // message shows the actual text if the pattern fails.
        assertTrue(kept().get(0).getSource(), kept().get(0).getSource().matches("audio of [0-9.]+ seconds"));
        // Side 0 is the left button's take; the second page's right-button take is stored with 1.
        assertEquals(0, kept().get(0).getDisplayLocation());
        // State END is reached only after release, so this shows the single player was let go once
        // it finished.
        TestSupport.waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        // The result was spoken in fr-FR, the right side's language stored in setUp.
        assertEquals(spoken(kept().get(0).getResult(), "fr-FR"), shadowOf(players.get(0)).getDataSource());

        // Destroying the first page here lets the second open() start on a fresh activity, while
        // the history store keeps the first record.
        controller.pause().stop().destroy();
        open();
        talk(R.id.btn_voice_translate_two);
        waitForAnswer();
        assertEquals(2, kept().size());
        assertEquals(1, kept().get(1).getDisplayLocation());
    }

    // The other button pressed while a take's answer is on its way does not move that take to
    // the other side.
    @Test
    public void aTakeKeepsItsSideWhenTheOtherButtonIsPressedBeforeItsAnswer() throws Exception {
        open();
        talk(R.id.btn_voice_translate_one);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs everything already queued, including the release and the start of the take's
        // processing, leaving the main looper idle.
        looper.idle();
        // an answer has come back, not yet handled
        for (long end = System.currentTimeMillis() + 20000; looper.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // Only a press, no release, so the right side starts while the left take's answer is still
        // queued.
        touch(R.id.btn_voice_translate_two, MotionEvent.ACTION_DOWN);
        waitForAnswer();
        // The take stays on the left side even though the right button was pressed last.
        assertEquals(0, kept().get(0).getDisplayLocation());
        TestSupport.waitFor(() -> players.size() == 1);
        assertEquals(spoken(kept().get(0).getResult(), "fr-FR"), shadowOf(players.get(0)).getDataSource());
    }
}
