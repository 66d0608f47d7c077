/*
 * Drives the word-study screens end to end under Robolectric and checks four jobs: importing
 * word.txt into the wordStudy table, opening study from the card, the drawer and the reminder,
 * answering and translating cards, and saving the day on exit. Most tests first fill the table
 * with importWords and set the study language through AppPrefs. They then build activities with
 * openStudy or Robolectric directly and read views back through the text, visible and imageOf
 * helpers. Clicks are followed by short idles or waitFor so that posted work finishes before
 * assertions run. Tests that reopen a screen take the previous controller through pause, stop and
 * destroy first, so its exit path runs before AppPrefs is read.
 */
package com.solvonex.translator.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.data.WordStudyDao;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.WordImporter;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.model.WordStudyBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordStudyJobsTest {

    /**
     * Application from Robolectric, used as the context for the DAOs, the importer, intents and
     * string lookups.
     */
    private Application app;
    /**
     * Default locale captured before each test, because one test switches it to France and Korea
     * and tearDown must put it back for later tests.
     */
    private Locale deviceLocale;

    @Before
    public void setUp() throws Exception {
        // Resets shared state and starts the test server before the application is read.
        TestSupport.freshProcess();
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        deviceLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        // Restores the locale saved in setUp so a switched locale does not leak into the next
        // test.
        Locale.setDefault(deviceLocale);
        TestSupport.startServer();
    }

    /**
     * Collects the words of up to 100 rows from offset 0 of the unstudied query, in the order the
     * DAO returns them. With 40 words imported the limit covers the whole list, so the size counts
     * every word not yet answered "know".
     */
    private List<String> unstudied() {
        List<String> words = new ArrayList<>();
        for (WordStudyBean bean : WordStudyDao.getInstance(app).getUnstudiedWords(0, 100)) {
            words.add(bean.getWord());
        }
        return words;
    }

    /** What the first launch leaves behind: the word list in the wordStudy table. */
    private void importWords() {
        WordImporter.importWordsFromAssets(app, "word.txt");
        // Waits until all 40 words are readable, since the import completes in the background, so
        // every test starts from a full table.
        TestSupport.waitFor(() -> unstudied().size() == 40);
    }

    private ActivityController<WordStudyActivity> openStudy(int enterType) {
        // setup() runs create, start, resume and visible, so the layout exists before the short
        // idle lets posted work finish.
        ActivityController<WordStudyActivity> study = Robolectric.buildActivity(WordStudyActivity.class,
                new Intent(app, WordStudyActivity.class).putExtra("enterType", enterType)).setup();
        TestSupport.idleFor(100);
        return study;
    }

    private static String text(ActivityController<?> controller, int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private static void click(ActivityController<?> controller, int id) {
        controller.get().findViewById(id).performClick();
    }

    private static boolean visible(ActivityController<?> controller, int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int imageOf(ActivityController<?> controller, int id) {
        // Compares images by the resource id the drawable was created from rather than by pixels;
        // this works only for drawables that Robolectric inflated from a resource.
        return shadowOf(((ImageView) controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int today() {
        // Day of the year, the same unit the study prefs store for the last-learned day and the
        // entry day, so tests move one day back by subtracting 1.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    private static Intent nextStarted(ActivityController<?> controller, Class<?> expected) {
        // Takes and removes the next intent the activity started, so a second call sees the
        // following launch and each expected launch must be consumed in order.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void chooseLanguage(ActivityController<?> controller, String name) {
        // Only rows currently attached as children of the list are searched, so the language must
        // be in the laid-out part of the list; otherwise the method fails with an assertion naming
        // it.
        TestSupport.idleFor(100);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_choose_language);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_item_language)).getText())) {
                row.findViewById(R.id.ll_item_language).performClick();
                TestSupport.idleFor(100);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    // Job 1: the first launch fills the wordStudy table from word.txt, in the file's order.
    @Test
    public void firstLaunchImportsTheWordList() throws Exception {
        // A launcher intent like the home screen's, reused for both launches so the second launch
        // looks exactly like the first.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        TestSupport.waitFor(() -> unstudied().size() == 40);

        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("word.txt")));
        // Reads word.txt line by line so the expected list keeps the file's order, which the
        // unstudied query must reproduce exactly.
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        assertEquals(lines, unstudied());

        // A later launch leaves the list as it is.
        TestSupport.waitFor(AppPrefs::isWordWriteSuccess);
        Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        Thread.sleep(1000);
        assertEquals(lines, unstudied());
    }

    // Job 2: the text page's study card, the drawer and the study reminder open word study; the
    // language panel asks for the study language the first time and from the drawer.
    @Test
    public void studyOpensFromTheCardTheDrawerAndTheReminder() {
        importWords();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        TestSupport.idleFor(500);

        // Tapping the card starts study with enterType 0 and the drawer below uses 1; the
        // exit-dialog test shows that the two entries differ in whether back asks before leaving.
        click(main, R.id.tv_enter_word_study);
        Intent fromCard = nextStarted(main, WordStudyActivity.class);
        assertEquals(0, fromCard.getIntExtra("enterType", -1));
        ActivityController<WordStudyActivity> study = Robolectric.buildActivity(WordStudyActivity.class, fromCard).setup();
        TestSupport.idleFor(100);
        // With no study language saved, the language panel covers the card and preselects English.
        assertTrue(visible(study, R.id.fl_study_lan_setting));
        assertEquals("English", text(study, R.id.tv_word_language));
        click(study, R.id.tv_now_study);
        assertEquals("en", AppPrefs.getWordStudyLanguage());
        assertTrue(visible(study, R.id.ll_content));
        assertEquals("apple", text(study, R.id.tv_study_word));

        main.get().findViewById(R.id.ll_language_study).performClick();
        Intent fromDrawer = nextStarted(main, WordStudyActivity.class);
        assertEquals(1, fromDrawer.getIntExtra("enterType", -1));
        ActivityController<WordStudyActivity> again = Robolectric.buildActivity(WordStudyActivity.class, fromDrawer).setup();
        TestSupport.idleFor(100);
        assertTrue(visible(again, R.id.fl_study_lan_setting));
        click(again, R.id.tv_word_select_language);
        chooseLanguage(again, "French");
        assertEquals("fr", AppPrefs.getWordStudyLanguage());
        assertEquals("French", text(again, R.id.tv_word_language));

        // A MainActivity started with enterType 1, as the reminder starts it, forwards at once to
        // study with enterType 0, the same as the card.
        ActivityController<MainActivity> reminder = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("enterType", 1)).setup();
        TestSupport.idleFor(500);
        assertEquals(0, nextStarted(reminder, WordStudyActivity.class).getIntExtra("enterType", -1));
    }

    // The panel's "study now" takes the device's language, or English when it is not listed.
    @Test
    public void studyNowTakesTheDeviceLanguageOrEnglish() {
        importWords();
        // The device locale must be set before openStudy because the panel reads it when it opens;
        // French is listed, so it is shown as is.
        Locale.setDefault(Locale.FRANCE);
        ActivityController<WordStudyActivity> study = openStudy(0);
        assertEquals("French", text(study, R.id.tv_word_language));
        click(study, R.id.tv_now_study);
        assertEquals("fr", AppPrefs.getWordStudyLanguage());
        study.pause().stop().destroy();

        // Clearing the saved language brings the panel back; Korean is not listed, so the panel
        // falls back to English and "study now" saves en.
        AppPrefs.setWordStudyLanguage("");
        Locale.setDefault(Locale.KOREA);
        study = openStudy(0);
        assertEquals("English", text(study, R.id.tv_word_language));
        click(study, R.id.tv_now_study);
        assertEquals("en", AppPrefs.getWordStudyLanguage());
    }

    // Job 3: "know" and "don't know" record the answer, move to the next word and update the
    // counts and the bar.
    @Test
    public void cardRecordsAnswersAndMovesOn() {
        importWords();
        // Presetting a study language skips the panel, so the card shows at once.
        AppPrefs.setWordStudyLanguage("fr");
        ActivityController<WordStudyActivity> study = openStudy(0);
        assertEquals("apple", text(study, R.id.tv_study_word));
        // The bar reads known words over the daily goal of 20.
        assertEquals("0/20", text(study, R.id.tv_count_progress));

        click(study, R.id.tv_word_know);
        assertEquals("book", text(study, R.id.tv_study_word));
        assertEquals("1/20", text(study, R.id.tv_count_progress));
        assertEquals(1, AppPrefs.getAllKnowStudyTotalWord());
        // "Don't know" moves to the next word but keeps the count at 1. Book therefore stays in
        // the table, while apple, answered "know", leaves it.
        click(study, R.id.tv_word_nuknow);
        assertEquals("water", text(study, R.id.tv_study_word));
        assertEquals("1/20", text(study, R.id.tv_count_progress));
        assertFalse(unstudied().contains("apple"));
        assertTrue(unstudied().contains("book"));

        // Turning the device keeps a single card.
        study.recreate();
        TestSupport.idleFor(100);
        assertEquals(1, ((ViewGroup) study.get().findViewById(R.id.fragment_word_study)).getChildCount());
    }

    // Job 3: the short result translates the word, the speaker speaks it, the star keeps it as a
    // favourite and "next detail" opens the detail page.
    @Test
    public void cardTranslatesSpeaksKeepsAndOpensTheDetail() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        ActivityController<WordStudyActivity> study = openStudy(0);
        click(study, R.id.tv_simple_result);
        TestSupport.waitFor(() -> visible(study, R.id.ll_target_translate_result));
        assertEquals("pomme", text(study, R.id.tv_target_translate_result));

        // Registers 300 ms of media info for voice.wav on external storage, so the shadow player
        // can prepare and complete the file the speaker button plays.
        String voiceFile = new File(Environment.getExternalStorageDirectory().getPath(), "voice.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceFile), new ShadowMediaPlayer.MediaInfo(300, 0));
        click(study, R.id.ib_study_play_voice);
        // While playing, the button shows the big voice animation and returns to the gray icon
        // once playback completes.
        assertEquals(R.drawable.animator_play_voice_one_big, imageOf(study, R.id.ib_study_play_voice));
        TestSupport.waitFor(() -> imageOf(study, R.id.ib_study_play_voice) == R.drawable.gray_voice);

        // The star toggles: the first tap stores apple and pomme as a favourite, and the second
        // tap deletes it again.
        click(study, R.id.ib_target_translate_result_collect);
        NotebookMarkItem favourite = HistoryDao.getInstance(app).getFavorites().get(0);
        assertEquals("apple", favourite.getInput());
        assertEquals("pomme", favourite.getOutput());
        assertEquals(R.drawable.icon_star_selected, imageOf(study, R.id.ib_target_translate_result_collect));
        click(study, R.id.ib_target_translate_result_collect);
        assertTrue(HistoryDao.getInstance(app).getFavorites().isEmpty());

        click(study, R.id.tv_word_next_detail);
        Intent detail = nextStarted(study, WordStudyDetailActivity.class);
        // The detail page gets the word, the target language code and the translation through
        // these extras.
        assertEquals("apple", detail.getStringExtra("target_word"));
        assertEquals("fr", detail.getStringExtra("target_to_short"));
        assertEquals("pomme", detail.getStringExtra("translate_output"));
    }

    // The count passes the daily list: the 21st card comes from the table and the bar turns to 20/n.
    @Test
    public void cardGoesOnPastTheDailyList() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        ActivityController<WordStudyActivity> study = openStudy(0);
        // Twenty "know" taps fill the daily goal: the bar reads 20/20 and flower, the 21st word,
        // is on the card.
        for (int i = 0; i < 20; i++) {
            click(study, R.id.tv_word_know);
        }
        assertEquals("20/20", text(study, R.id.tv_count_progress));
        assertEquals("flower", text(study, R.id.tv_study_word));
        // Past the goal the numerator stays at 20 and the denominator grows, so the 21st known
        // word gives 20/21. City then comes from the table beyond the daily list, and 21 known out
        // of 40 leaves 19 unstudied.
        click(study, R.id.tv_word_know);
        assertEquals("20/21", text(study, R.id.tv_count_progress));
        assertEquals("city", text(study, R.id.tv_study_word));
        assertEquals(19, unstudied().size());
    }

    // The short result starts at Microsoft for a language with only a Microsoft code; with no
    // engine answering, the chain ends in the last engine's error.
    @Test
    public void translationFallsThroughTheEngines() {
        importWords();
        // zh-CHS has a code for only one engine, so the request must start at that engine and
        // still bring back the Chinese word.
        AppPrefs.setWordStudyLanguage("zh-CHS");
        ActivityController<WordStudyActivity> study = openStudy(0);
        click(study, R.id.tv_simple_result);
        TestSupport.waitFor(() -> visible(study, R.id.ll_target_translate_result));
        assertEquals("苹果", text(study, R.id.tv_target_translate_result));
        study.pause().stop().destroy();

        AppPrefs.setWordStudyLanguage("fr");
        // Repoints the server URL property so no engine answers. The chain then reaches its last
        // engine, which shows its error as a toast and never reveals the result row.
        System.setProperty("translator.server.url", "http://127.0.0.1:9");
        ActivityController<WordStudyActivity> offline = openStudy(0);
        click(offline, R.id.tv_simple_result);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("microsoft interface is failure", ShadowToast.getTextOfLatestToast());
        assertFalse(visible(offline, R.id.ll_target_translate_result));
    }

    // Job 4: back shows the exit dialog; "yes" saves the day, starts the streak and sends the
    // learned count to the text page's study card.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingSavesTheDayAndUpdatesTheStudyCard() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        TestSupport.idleFor(500);
        click(main, R.id.tv_enter_word_study);
        ActivityController<WordStudyActivity> study = Robolectric.buildActivity(WordStudyActivity.class,
                nextStarted(main, WordStudyActivity.class)).setup();
        TestSupport.idleFor(100);
        click(study, R.id.tv_word_know);
        click(study, R.id.tv_word_know);

        // Back from a card entry with only 2 of 20 words known shows the goal-not-reached dialog.
        study.get().onBackPressed();
        TestSupport.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.you_haven_t_reach_your_goal_n_do_you_want_to_quit),
                ((TextView) dialog.findViewById(R.id.tv_new_dialog_content)).getText().toString());
        // "Yes" finishes the activity; the prefs are read only after pause, stop, destroy and an
        // idle, so they reflect whatever the exit path writes.
        dialog.findViewById(R.id.tv_yes).performClick();
        assertTrue(study.get().isFinishing());
        study.pause().stop().destroy();
        TestSupport.idleFor(100);

        // Two known words become the day's count, today becomes the last learned day and the
        // streak starts at 1. The still-running MainActivity shows 2 in both count views.
        assertEquals(2, AppPrefs.getKnowStudyWord());
        assertEquals(today(), AppPrefs.getLastTimesLearnDay());
        assertEquals(1, AppPrefs.getContinuousLearnDays());
        assertEquals("2", text(main, R.id.tv_learned_count));
        assertEquals("2", text(main, R.id.tv_know_word_count_middle));
        // at the default 320dp width, with real text metrics, both counts keep their room
        assertTrue(main.get().findViewById(R.id.tv_know_word_count_middle).getWidth() > 0);
    }

    // Exit dialog branches: "no" stays, the goal reached shows the happy dialog, and the drawer's
    // panel closes without asking.
    @Test
    public void exitDialogFollowsTheGoalAndTheEntry() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        // Today is marked as already entered and 20 words are known, so the goal counts as reached
        // and back shows the goal-reached dialog.
        AppPrefs.setPreEnterWordStudy(today());
        AppPrefs.setKnowStudyWord(20);
        ActivityController<WordStudyActivity> study = openStudy(0);
        click(study, R.id.ib_back);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.you_haven_reach_your_goal_n_do_you_want_to_quit),
                ((TextView) dialog.findViewById(R.id.tv_new_dialog_content)).getText().toString());
        // "No" dismisses the dialog and keeps the activity open.
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(study.get().isFinishing());
        study.pause().stop().destroy();

        // From the drawer, back finishes at once; no new dialog is created, so the latest dialog
        // is still the one dismissed above.
        ActivityController<WordStudyActivity> fromDrawer = openStudy(1);
        fromDrawer.get().onBackPressed();
        TestSupport.idleFor(100);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(fromDrawer.get().isFinishing());
    }

    // The day's figures: a later entry the same day resumes them and its card records the word it
    // shows; a new day starts again at 0.
    @Test
    public void dayFiguresResumeTheSameDayAndResetOnANewOne() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        ActivityController<WordStudyActivity> study = openStudy(0);
        // Day one: one "know" and one "don't know", which leaves one word learned and book as the
        // next unstudied word.
        click(study, R.id.tv_word_know);
        click(study, R.id.tv_word_nuknow);
        study.pause().stop().destroy();

        study = openStudy(0);
        // Reopening on the same day resumes the learned count at 1 and the average at 20, and the
        // card shows book again; answering "know" now removes book from the table.
        assertEquals(app.getString(R.string.learned_count, 1), text(study, R.id.tv_learned_count));
        assertEquals(app.getString(R.string.average_count, 20), text(study, R.id.tv_average_count));
        assertEquals("1/20", text(study, R.id.tv_count_progress));
        assertEquals("book", text(study, R.id.tv_study_word));
        click(study, R.id.tv_word_know);
        assertFalse(unstudied().contains("book"));
        study.pause().stop().destroy();

        // Moving the entry day back makes this a new day, so the counts restart at 0 and the entry
        // day is rewritten to today.
        AppPrefs.setPreEnterWordStudy(today() - 1);
        study = openStudy(0);
        assertEquals(app.getString(R.string.learned_count, 0), text(study, R.id.tv_learned_count));
        assertEquals("0/20", text(study, R.id.tv_count_progress));
        assertEquals(today(), AppPrefs.getPreEnterWordStudy());
    }

    // The streak grows after a study day yesterday, restarts after a gap, counts a day once, and
    // does not move when nothing was answered.
    @Test
    public void streakFollowsTheStudyDays() {
        importWords();
        AppPrefs.setWordStudyLanguage("fr");
        // A study day yesterday with a streak of 3; opening and leaving without an answer keeps
        // the streak at 3.
        AppPrefs.setLastTimesLearnDay(today() - 1);
        AppPrefs.setContinuousLearnDays(3);
        ActivityController<WordStudyActivity> study = openStudy(0);
        study.pause().stop().destroy();
        assertEquals(3, AppPrefs.getContinuousLearnDays());

        study = openStudy(0);
        // One answer, even "don't know", counts the day: the streak goes from 3 to 4 and today is
        // recorded.
        click(study, R.id.tv_word_nuknow);
        study.pause().stop().destroy();
        assertEquals(4, AppPrefs.getContinuousLearnDays());
        assertEquals(today(), AppPrefs.getLastTimesLearnDay());

        // A second session on the same day does not add to the streak.
        study = openStudy(0);
        click(study, R.id.tv_word_know);
        study.pause().stop().destroy();
        assertEquals(4, AppPrefs.getContinuousLearnDays());

        // A last learned day three days back breaks the run, so the next study day restarts the
        // streak at 1.
        AppPrefs.setLastTimesLearnDay(today() - 3);
        study = openStudy(0);
        click(study, R.id.tv_word_know);
        study.pause().stop().destroy();
        assertEquals(1, AppPrefs.getContinuousLearnDays());
    }
}
