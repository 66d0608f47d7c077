/*
 * Robolectric tests of HistoryDao against a real SQLite file: favourites, the per-page translation
 * history, and an upgrade from schema version 1. Because getInstance hands out one shared store,
 * both setUp and the @After method call TestSupport.freshProcess, so each test opens its store
 * anew. The item helper gives every row the time 1000, so the newest-first order the tests expect
 * cannot come from that field. The upgrade test writes a version-1 database by hand, then lets
 * getInstance open it and uses the later tables.
 */
package com.solvonex.translator.data;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.model.WordStudyBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The favourites and translation-history queries behind the history rows and the favourites page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {
    /**
     * Opened in setUp for each test; the upgrade test replaces it after rewriting the database
     * file.
     */
    private HistoryDao store;

    /** The store is a singleton: forget it, so each test opens its own new install's database. */
    @After
    public void forgetTheStore() {
        TestSupport.freshProcess();
    }

    @Before
    public void setUp() throws Exception {
        // Called here too, so the first test in the JVM also starts without a store left by an
        // earlier test class.
        forgetTheStore();
        store = HistoryDao.getInstance(RuntimeEnvironment.getApplication());
    }

    private static NotebookMarkItem item(String from, String to, String input, String output) {
        NotebookMarkItem item = new NotebookMarkItem();
        item.setTime(1000);
        item.setLanguageFrom(from);
        item.setLanguageTo(to);
        item.setInput(input);
        item.setOutput(output);
        return item;
    }

    @Test
    public void favoritesAreListedNewestFirstAndMatchedByLanguagesOrByText() {
        // A new install starts with no favourites.
        assertEquals(0, store.getFavorites().size());
        store.insertFavorite(item("detect", "fr", "apple", "pomme"));
        store.insertFavorite(item("en", "de", "book", "Buch"));

        List<NotebookMarkItem> favorites = store.getFavorites();
        assertEquals(2, favorites.size());
        // Index 0 is book, inserted second, so the list is newest-first; every field round-trips,
        // and rows read from favourites are flagged as favourites.
        NotebookMarkItem newest = favorites.get(0);
        assertEquals("book", newest.getInput());
        assertEquals("Buch", newest.getOutput());
        assertEquals("en", newest.getLanguageFrom());
        assertEquals("de", newest.getLanguageTo());
        assertEquals(1000, newest.getTime());
        assertTrue(newest.isFavorite());
        assertEquals("apple", favorites.get(1).getInput());

        // the result card's star: both languages and the result must match
        assertEquals(1, store.getFavoriteState("detect", "fr", "pomme"));
        // Changing either language alone, en→fr or detect→de, gives 0, so all three values must
        // match.
        assertEquals(0, store.getFavoriteState("en", "fr", "pomme"));
        assertEquals(0, store.getFavoriteState("detect", "de", "pomme"));
        // the history row's star: the texts alone
        assertEquals(1, store.hasFavoriteByText("apple", "pomme"));
        // The same input with another output gives 0.
        assertEquals(0, store.hasFavoriteByText("apple", "Apfel"));

        // a second copy of a favourite still counts once
        store.insertFavorite(item("detect", "fr", "apple", "pomme"));
        // Still 1, not 2: the answer is yes or no, not a count of rows.
        assertEquals(1, store.getFavoriteState("detect", "fr", "pomme"));
        assertEquals(1, store.hasFavoriteByText("apple", "pomme"));
    }

    @Test
    public void deletingAFavoriteRemovesEveryRowWithItsTextsAndClearingRemovesAll() {
        store.insertFavorite(item("detect", "fr", "apple", "pomme"));
        store.insertFavorite(item("en", "fr", "apple", "pomme"));
        store.insertFavorite(item("en", "de", "book", "Buch"));

        // The item passed has the languages it→it, which match neither stored apple row, yet both
        // go: deletion matches on input and output only.
        store.deleteFavorite(item("it", "it", "apple", "pomme"));
        List<NotebookMarkItem> favorites = store.getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("book", favorites.get(0).getInput());
        assertEquals(0, store.hasFavoriteByText("apple", "pomme"));

        // Clearing removes rows of all languages alike.
        store.clearFavorites();
        assertEquals(0, store.getFavorites().size());
    }

    @Test
    public void historyListsOnlyTheTextPageNewestFirstAndDeletesOneOrThePage() {
        // Page 0 gets apple and then book; page 1 gets dog.
        store.insertTranslateHistory(0, item("detect", "fr", "apple", "pomme"));
        store.insertTranslateHistory(1, item("en", "fr", "dog", "chien"));
        store.insertTranslateHistory(0, item("detect", "fr", "book", "livre"));

        List<NotebookMarkItem> history = store.getHistoryList();
        // Only the two page-0 rows are listed, with book, inserted last, first.
        assertEquals(2, history.size());
        assertEquals("book", history.get(0).getInput());
        assertEquals("livre", history.get(0).getOutput());
        assertEquals("detect", history.get(0).getLanguageFrom());
        assertEquals("fr", history.get(0).getLanguageTo());
        // History rows are not flagged as favourites.
        assertFalse(history.get(0).isFavorite());
        assertEquals("apple", history.get(1).getInput());

        // a translation already in the page's history is not added again
        assertTrue(store.containsTranslateHistory(0, "apple", "pomme"));
        assertFalse(store.containsTranslateHistory(0, "apple", "Apfel"));
        // The page is part of the match: dog→chien is found on page 1 but not on page 0.
        assertFalse(store.containsTranslateHistory(0, "dog", "chien"));
        assertTrue(store.containsTranslateHistory(1, "dog", "chien"));

        // Deletes apple by the id the list read back, giving its page alongside.
        store.deleteTranslateHistory(0, history.get(1).getId());
        history = store.getHistoryList();
        assertEquals(1, history.size());
        assertEquals("book", history.get(0).getInput());

        // Clearing page 0 empties the list but leaves page 1's row in place.
        store.deleteTranslateHistoryByPage(0);
        assertEquals(0, store.getHistoryList().size());
        assertTrue(store.containsTranslateHistory(1, "dog", "chien"));
    }

    @Test
    public void anInstallAtSchemaVersionOneIsUpgradedToEveryLaterTable() {
        Application app = RuntimeEnvironment.getApplication();
        // deleteDatabase removes the file that setUp's store created, so the tables written below
        // are the only schema on disk.
        app.deleteDatabase("translator.db");
        SQLiteDatabase v1 = app.openOrCreateDatabase("translator.db", 0, null);
        v1.execSQL("create table languageHistory(id integer primary key autoincrement,page integer,language text,shortLanguage text)");
        v1.execSQL("create table translateHistory(id integer primary key autoincrement,page integer,input text,output text)");
        v1.execSQL("create table chooseLanguage(id integer primary key autoincrement,page integer,origin text,target text)");
        v1.execSQL("create table voiceHistory(id integer primary key autoincrement,origin text,target text,source text,result text,flag integer)");
        // Stamps the file as version 1, so the next open sees an install at that version.
        v1.setVersion(1);
        // The file must be closed and the cached store forgotten before getInstance, or the old
        // store would be reused and nothing would be upgraded.
        v1.close();
        forgetTheStore();
        store = HistoryDao.getInstance(app);

        // The version-1 translateHistory has no language columns, so reading fr back shows the
        // upgrade added them.
        store.insertTranslateHistory(0, item("en", "fr", "apple", "pomme"));
        assertEquals("fr", store.getHistoryList().get(0).getLanguageTo());
        // There was no favourites table at version 1, so this row shows it was created.
        store.insertFavorite(item("en", "fr", "apple", "pomme"));
        assertEquals(1, store.getFavorites().size());
        WordStudyBean word = new WordStudyBean();
        word.setWord("apple");
        // The word-study table was also absent from the version-1 schema; with one word stored,
        // the random word can only be apple.
        WordStudyDao.getInstance(app).insertWord(word);
        assertEquals("apple", WordStudyDao.getInstance(app).getRandomWord());
    }
}
