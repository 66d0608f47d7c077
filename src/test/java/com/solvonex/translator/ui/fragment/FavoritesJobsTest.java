/*
 * Checks the favourites page, a fragment tagged favorites_fragment that opens over the text page
 * from the drawer or the star button, and over the word study page from its star. openMain builds
 * MainActivity and caches its fragment manager and the text page's view. The favourites helpers
 * look the fragment up by tag on every call, because leaving removes it and reopening adds a new
 * one. Favourites are created through the real translate-and-star flow, and HistoryDao counts
 * confirm what the page writes to the store.
 */
package com.solvonex.translator.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WordStudyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourites page, opened from the drawer, the text page and word study. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {
    /**
     * Set by openMain; the word study test points fragments at the study activity's manager
     * instead.
     */
    private MainActivity activity;
    private FragmentManager fragments;
    private View page;

    /** The store is a singleton: forget it, so each test opens its own new install's database. */
    @After
    public void forgetTheStore() {
        TestSupport.freshProcess();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Also called before the test, so the first test, which has no earlier tearDown, starts
        // fresh as well.
        forgetTheStore();
    }

    private void openMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(500);
        fragments = activity.getSupportFragmentManager();
        // The text page's view is kept so tests can check that it hides under favourites and shows
        // again afterwards.
        page = fragments.findFragmentByTag("text_translate").getView();
    }

    /** Translates the word on the text page and marks the result with the star. */
    private void favorite(String word) {
        ((EditText) page.findViewById(R.id.et_main_input)).setText(word);
        page.findViewById(R.id.ib_main_translate_go).performClick();
        TextView result = (TextView) page.findViewById(R.id.tv_item_translate_result);
        // Waits for a visible, non-empty result before tapping its star, since the star stores
        // that result.
        TestSupport.waitFor(() -> result.isShown() && result.getText().length() > 0);
        page.findViewById(R.id.ib_item_translate_result_collect).performClick();
    }

    private View favoritesView() {
        Fragment favorites = fragments.findFragmentByTag("favorites_fragment");
        // Null once the page has closed and its fragment has been removed.
        return favorites == null ? null : favorites.getView();
    }

    private RecyclerView list() {
        return (RecyclerView) favoritesView().findViewById(R.id.elv_favorites);
    }

    private View row(int position) {
        // Rows are bound after layout, so this waits until the holder for the position exists.
        TestSupport.waitFor(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The long press opens a popup and the choice closes it; the idle lets the list and the store
     * update before the next check.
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
    public void drawerOpensTheEmptyPageAndItsBackArrowClosesIt() {
        openMain();
        activity.findViewById(R.id.ll_favorite).performClick();
        TestSupport.idleFor(500);
        assertTrue(favoritesView().isShown());
        assertFalse(page.isShown());
        assertTrue(favoritesView().findViewById(R.id.tv_favorite_empty_tip).isShown());
        assertEquals(0, list().getAdapter().getItemCount());

        favoritesView().findViewById(R.id.iv_back).performClick();
        TestSupport.idleFor(500);
        assertNull(fragments.findFragmentByTag("favorites_fragment"));
        assertTrue(page.isShown());

        // an ad config without the seventh field, which the page reads on leaving, closes it too
        AppPrefs.setSpecialConfig("0,0,0,0,0,0");
        activity.findViewById(R.id.ll_favorite).performClick();
        TestSupport.idleFor(500);
        favoritesView().findViewById(R.id.iv_back).performClick();
        TestSupport.idleFor(500);
        assertNull(fragments.findFragmentByTag("favorites_fragment"));
    }

    @Test
    public void textPageButtonOpensTheListWhereStarsAndLongPressDelete() {
        openMain();
        favorite("apple");
        favorite("book");
        favorite("water");
        favorite("house");
        page.findViewById(R.id.iv_enter_favorite).performClick();
        TestSupport.idleFor(500);
        assertTrue(favoritesView().isShown());
        assertFalse(favoritesView().findViewById(R.id.tv_favorite_empty_tip).isShown());
        assertEquals(4, list().getAdapter().getItemCount());
        View newest = row(0);
        // The newest favourite is listed first, so house, starred last, is row 0.
        assertEquals("house", text(newest, R.id.tv_item_history_input));
        assertEquals("house", text(newest, R.id.tv_item_history_output));

        // a star tap clears the row's star and a second sets it again; leaving the page deletes
        // the rows left without one
        ImageView houseStar = (ImageView) row(0).findViewById(R.id.iv_item_history_icon);
        houseStar.performClick();
        // After one tap the row shows the unstarred icon but stays listed until the page closes.
        assertEquals(R.drawable.icon_favriate_start, shadowOf(houseStar.getDrawable()).getCreatedFromResId());
        View waterStar = row(1).findViewById(R.id.iv_item_history_icon);
        waterStar.performClick();
        // Two taps leave water starred, so leaving deletes only house and 4 favourites become 3.
        waterStar.performClick();
        // the system back key returns to the text page
        activity.onBackPressed();
        TestSupport.idleFor(500);
        assertNull(fragments.findFragmentByTag("favorites_fragment"));
        assertTrue(page.isShown());
        assertEquals(3, HistoryDao.getInstance(activity).getFavorites().size());

        page.findViewById(R.id.iv_enter_favorite).performClick();
        TestSupport.idleFor(500);
        // With house gone, water is now the newest. Deleting row 1, book, leaves water and apple,
        // so apple moves up to row 1.
        assertEquals("water", text(row(0), R.id.tv_item_history_input));
        longPressAndChoose(row(1), R.id.tv_item_popup_choice_del_current);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("apple", text(row(1), R.id.tv_item_history_input));
        assertEquals(2, HistoryDao.getInstance(activity).getFavorites().size());

        // "Delete all" clears both the list and the store.
        longPressAndChoose(row(0), R.id.tv_item_popup_choice_del_all);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, HistoryDao.getInstance(activity).getFavorites().size());
    }

    @Test
    public void wordStudyStarOpensTheFavoritesPage() {
        // Word study opened with the card's enterType 0; its study fragment holds the star that
        // opens favourites.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordStudyActivity.class).putExtra("enterType", 0);
        WordStudyActivity study = Robolectric.buildActivity(WordStudyActivity.class, intent).setup().get();
        TestSupport.idleFor(500);
        fragments = study.getSupportFragmentManager();
        View studyPage = fragments.findFragmentByTag("word_study_fragment").getView();
        studyPage.findViewById(R.id.iv_study_star).performClick();
        TestSupport.idleFor(500);
        assertTrue(favoritesView().isShown());
        // Favourites replaces the study page, and its back arrow removes the fragment so the study
        // page shows again.
        assertFalse(studyPage.isShown());
        assertTrue(favoritesView().findViewById(R.id.tv_favorite_empty_tip).isShown());

        favoritesView().findViewById(R.id.iv_back).performClick();
        TestSupport.idleFor(500);
        assertNull(fragments.findFragmentByTag("favorites_fragment"));
        assertTrue(studyPage.isShown());
    }
}
