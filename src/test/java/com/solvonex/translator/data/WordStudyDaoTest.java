/*
 * Tests how WordStudyDao.getUnstudiedWords pages through the word list by start id, limit and
 * study count. setUp inserts six words in one transaction on a fresh store, so they get ids 1 to 6
 * in order. setCount changes one word's count by id through updateWordCount.
 */
package com.solvonex.translator.data;

import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.WordStudyBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WordStudyDaoTest {

    private WordStudyDao dao;

    @Before
    public void setUp() throws Exception {
        // A new install: drop the connection an earlier test opened.
        TestSupport.freshProcess();
        dao = WordStudyDao.getInstance(RuntimeEnvironment.getApplication());
        dao.beginTransaction();
        for (String word : new String[]{"apple", "book", "water", "friend", "house", "cat"}) {
            WordStudyBean bean = new WordStudyBean();
            bean.setWord(word);
            dao.insertWord(bean);
        }
        dao.commitTransaction();
    }

    private List<String> unstudied(int id, int limit) {
        List<String> words = new ArrayList<>();
        for (WordStudyBean bean : dao.getUnstudiedWords(id, limit)) {
            // Renders each word as id:word, e.g. 1:apple, so a single list assertion checks both
            // the ids and the order.
            words.add(bean.getId() + ":" + bean.getWord());
        }
        return words;
    }

    private void setCount(int id, int count) {
        // The bean carries no word, so the update is matched by id alone.
        WordStudyBean bean = new WordStudyBean();
        bean.setId(id);
        bean.setCount(count);
        dao.updateWordCount(bean);
    }

    // Known words (count 1) drop out of the unstudied list; an answer back to 0 brings the word
    // back; the list starts at the id given and stops at the limit.
    @Test
    public void unstudiedWordsFollowTheCounts() {
        assertEquals(Arrays.asList("1:apple", "2:book", "3:water"), unstudied(0, 3));

        setCount(2, 1);
        setCount(3, 1);
        // With words 2 and 3 known, the first three unstudied words from id 0 skip ahead to 4 and
        // 5.
        assertEquals(Arrays.asList("1:apple", "4:friend", "5:house"), unstudied(0, 3));
        // From id 2 the result is 4, 5 and 6: words 2 and 3 are known, and a limit of 10 just runs
        // to the end of the table.
        assertEquals(Arrays.asList("4:friend", "5:house", "6:cat"), unstudied(2, 10));

        setCount(3, 0);
        // The start id is inclusive: from 3, water is listed again once its count is back at 0.
        assertEquals(Arrays.asList("3:water", "4:friend", "5:house", "6:cat"), unstudied(3, 10));
        // A start past the last id, 7, gives an empty list.
        assertEquals(0, dao.getUnstudiedWords(7, 10).size());
    }
}
