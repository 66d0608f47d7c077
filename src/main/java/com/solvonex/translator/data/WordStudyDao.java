/*
 * Stores words with a study count in the wordStudy table and hands them out for study. It uses its
 * own singleton, which holds a second DatabaseHelper on the same file. Bulk inserts can be wrapped
 * between beginTransaction and commitTransaction. Words with count 0 are read in batches from a
 * starting id, and a random word is drawn from the first rows.
 */
package com.solvonex.translator.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solvonex.translator.model.WordStudyBean;

import java.util.ArrayList;
import java.util.Random;

public class WordStudyDao {
    private static WordStudyDao instance = null;
    
    private SQLiteDatabase db = null;

    public static synchronized WordStudyDao getInstance(Context context) {
        if(instance == null) {
            instance = new WordStudyDao(context.getApplicationContext());
        }
        return instance;
    }
    
    private WordStudyDao(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        db = helper.getReadableDatabase();
    }
    
    /**
     * Must be paired with commitTransaction on the same thread, because an Android SQLiteDatabase
     * transaction is tied to the thread that began it.
     */
    public void beginTransaction() {
    	db.beginTransaction();
    }
        
    public void commitTransaction() {
    	// Marking the transaction successful before endTransaction makes the end commit, so all
    	// writes made since beginTransaction are saved together.
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }
    
    public void insertWord(WordStudyBean bean) {
    	db.execSQL("insert into " + 
        		"wordStudy" + "(word,count) values(?,?)"
        		, new Object[]{bean.getWord(), bean.getCount()}); 
    }
    
    public void updateWordCount(WordStudyBean bean) {
    	Log.e("更新数据库", bean.getWord() + " id = " + bean.getId());
    	// The count and id values are joined into the SQL text instead of being bound, and the
    	// statement changes only the row with that id.
    	db.execSQL("update wordStudy" + " set count=" + bean.getCount() +
				" where id = " +
    			bean.getId());
    }
    
    /**
     * Returns up to limit words whose count is 0 and whose id is at least id, with no ORDER BY.
     * Columns are read by position: 0 is id, 1 is word and 2 is count.
     */
    public ArrayList<WordStudyBean> getUnstudiedWords(int id, int limit) {
    	ArrayList<WordStudyBean> words = new ArrayList<WordStudyBean>();
    	
    	Cursor cursor = db.rawQuery("select * from " 
    			+ "wordStudy" + " where id >= ? and count = 0 " +
				"limit ?", new String[]
    				{String.valueOf(id), String.valueOf(limit)});
    	
    	if (cursor.moveToNext()) {
    		do {
    			WordStudyBean bean = new WordStudyBean();
    			bean.setId(cursor.getInt(0));
    			bean.setCount(cursor.getInt(2));
    			bean.setWord(cursor.getString(1));
    			Log.e("单词","word :" +
    					cursor.getString(1));
    			words.add(bean);
    		} while (cursor.moveToNext());
    	}
        cursor.close();
        return words;
    }
    
    public String getRandomWord() {
    	ArrayList<WordStudyBean> words = new ArrayList<WordStudyBean>();
    	
    	Cursor cursor = db.rawQuery("select * from " + "wordStudy", null);
    	
    	if (cursor.moveToNext()) {
    		// j counts the rows read, and the loop stops after 200. Only the first 200 rows that
    		// SQLite returns can be picked, and an empty table gives an empty string.
    		int j = 0;
    		do {
    			j++;
    			WordStudyBean bean = new WordStudyBean();
    			bean.setId(cursor.getInt(0));
    			bean.setCount(cursor.getInt(2));
    			bean.setWord(cursor.getString(1));
    			
    			words.add(bean);
    		} while (cursor.moveToNext() && j < 200);
    	}
        cursor.close();
        if (words.size() > 0) {
        	int index = new Random().nextInt(words.size());

        	return words.get(index).getWord();
        }
        return "";
        
    }
}
