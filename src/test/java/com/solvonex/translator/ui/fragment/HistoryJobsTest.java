/*
 * Drives the text-translation page of a freshly built MainActivity under Robolectric to check its
 * history list and the favourite stars on history rows and on the result card. setUp starts
 * TestSupport's server, drops the store singleton, builds the activity, finds the fragment tagged
 * "text_translate" and picks French as the target, so every answer checked below is French. The
 * helpers find list rows by scrolling until their holder binds, read an ImageView's drawable back
 * as the resource id it was created from, and answer the long-press popup. Each step checks both
 * the screen and what HistoryDao returns, so the two must agree.
 */
package com.solvonex.translator.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text page's history list and the star of its result card. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    private MainActivity activity;
    /**
     * Root view of the text_translate fragment; every lookup goes through it, so it is usable only
     * after setUp has run.
     */
    private View page;

    /** The store is a singleton: forget it, so each test opens its own new install's database. */
    @After
    public void forgetTheStore() {
        TestSupport.freshProcess();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        forgetTheStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's startup work run before the fragment is looked up by tag.
        TestSupport.idleFor(500);
        page = activity.getSupportFragmentManager().findFragmentByTag("text_translate").getView();
        // The expected "livre" and "pomme" below depend on this French target.
        chooseTarget("French");
    }

    /**
     * A RecyclerView binds holders only for laid-out positions, so this scrolls first and waits
     * until the holder exists. A position that never binds leaves it waiting in
     * TestSupport.waitFor.
     */
    private static View holderView(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void chooseTarget(String name) {
        page.findViewById(R.id.tv_choose_output_language).performClick();
        TestSupport.idleFor(500);
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("choose_language");
        RecyclerView languages = (RecyclerView) chooser.getView().findViewById(R.id.rv_choose_language);
        // Has no upper bound: the loop ends only when a shown language row's text equals name.
        // isShown skips positions whose language part is hidden.
        for (int i = 0; ; i++) {
            View row = holderView(languages, i).findViewById(R.id.ll_item_language);
            if (row.isShown() && name.contentEquals(((TextView) row.findViewById(R.id.tv_item_language)).getText())) {
                row.performClick();
                break;
            }
        }
        TestSupport.idleFor(500);
    }

    private TextView result() {
        return (TextView) page.findViewById(R.id.tv_item_translate_result);
    }

    private EditText input() {
        return (EditText) page.findViewById(R.id.et_main_input);
    }

    private void translate(String word) {
        input().setText(word);
        page.findViewById(R.id.ib_main_translate_go).performClick();
        // The wait ends once the result card is shown with some text in it.
        TestSupport.waitFor(() -> result().isShown() && result().getText().length() > 0);
    }

    private RecyclerView history() {
        return (RecyclerView) page.findViewById(R.id.rv_main_record_history);
    }

    private View row(int position) {
        return holderView(history(), position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow reports which resource the current drawable was built from, so the star
     * state can be compared with R.drawable ids.
     */
    private int drawable(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the newest popup the application shadow has seen and checks that it opened and that
     * the choice closes it. The 200 ms idle lets the deletion reach the list.
     */
    private void longPressAndChoose(View row, int choice) {
        row.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(choice).performClick();
        assertFalse(popup.isShowing());
        TestSupport.idleFor(200);
    }

    @Test
    public void historyListRestoresStarsAndDeletesPastTranslations() {
        translate("apple");
        translate("book");
        // Emptying the input is what brings the history list back into view.
        input().setText("");
        TestSupport.idleFor(500);
        assertTrue(history().isShown());
        // Newest first: "book" is at position 0 and "apple" at position 1.
        assertEquals(2, history().getAdapter().getItemCount());
        View book = row(0);
        assertEquals("book", text(book, R.id.tv_item_history_input));
        assertEquals("livre", text(book, R.id.tv_item_history_output));
        assertEquals("apple", text(row(1), R.id.tv_item_history_input));

        // the star marks and unmarks the row as a favourite
        View star = book.findViewById(R.id.iv_collection);
        // An unmarked row starts with icon_favriate_start.
        assertEquals(R.drawable.icon_favriate_start, drawable(star));
        star.performClick();
        assertEquals(R.drawable.icon_star_selected, drawable(star));
        // The star writes to the store straight away: one favourite, carrying the French output.
        List<NotebookMarkItem> favorites = HistoryDao.getInstance(activity).getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("livre", favorites.get(0).getOutput());
        // A second tap unmarks the row, and the store holds no favourites again.
        star.performClick();
        assertEquals(R.drawable.icon_favriate_start, drawable(star));
        assertEquals(0, HistoryDao.getInstance(activity).getFavorites().size());

        // a tap puts the translation back in the page
        row(1).performClick();
        TestSupport.idleFor(500);
        assertEquals("apple", input().getText().toString());
        assertTrue(result().isShown());
        assertEquals("pomme", result().getText().toString());
        // Restoring a row fills the input, which hides the history list.
        assertFalse(history().isShown());

        // a long press deletes one, then all
        input().setText("");
        TestSupport.idleFor(500);
        // Deleting position 0 ("book") leaves "apple" in both the adapter and the DAO.
        longPressAndChoose(row(0), R.id.tv_item_popup_choice_del_current);
        assertEquals(1, history().getAdapter().getItemCount());
        assertEquals("apple", text(row(0), R.id.tv_item_history_input));
        assertEquals(1, HistoryDao.getInstance(activity).getHistoryList().size());
        // Adds a second row so that "delete all" has more than one row to remove.
        translate("water");
        input().setText("");
        TestSupport.idleFor(500);
        assertEquals(2, history().getAdapter().getItemCount());
        // "Delete all" is offered from any row's popup, here the second row, and it empties both
        // the list and the store.
        longPressAndChoose(row(1), R.id.tv_item_popup_choice_del_all);
        assertEquals(0, history().getAdapter().getItemCount());
        assertEquals(0, HistoryDao.getInstance(activity).getHistoryList().size());
    }

    @Test
    public void resultStarMarksAndUnmarksTheCurrentTranslation() {
        translate("apple");
        ImageView star = (ImageView) page.findViewById(R.id.ib_item_translate_result_collect);
        assertEquals(R.drawable.icon_favriate_start, drawable(star));
        star.performClick();
        assertEquals(R.drawable.icon_star_selected, drawable(star));
        List<NotebookMarkItem> favorites = HistoryDao.getInstance(activity).getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("apple", favorites.get(0).getInput());
        assertEquals("pomme", favorites.get(0).getOutput());
        // The favourite stores the target as the language code "fr", not the displayed name.
        assertEquals("fr", favorites.get(0).getLanguageTo());

        // translating it again finds it marked
        translate("apple");
        // The star is restored from the store when the same word is translated again.
        assertEquals(R.drawable.icon_star_selected, drawable(star));
        star.performClick();
        assertEquals(R.drawable.icon_favriate_start, drawable(star));
        assertEquals(0, HistoryDao.getInstance(activity).getFavorites().size());
    }
}
