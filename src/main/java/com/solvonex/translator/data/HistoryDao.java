/*
 * Reads and writes the translator's history tables through one shared SQLiteDatabase opened by
 * DatabaseHelper. getInstance builds a single instance from the application context, and every
 * method runs its query directly on the db field. Favorites and translation history map to
 * NotebookMarkItem, voice history to VoiceHistoryBean and language use to SimpleLanguageBean,
 * while a page number keeps each page's rows apart. Recently used languages come back newest
 * first, cut to five and stripped of repeated shorthands. The origin and target pair for a page
 * must be inserted by saveLanguages before updateLanguage can change it.
 */
package com.solvonex.translator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvonex.translator.model.NotebookMarkItem;
import com.solvonex.translator.model.SimpleLanguageBean;
import com.solvonex.translator.model.VoiceHistoryBean;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao {
    /**
     * Once created, this instance stays for the life of the process; getInstance is synchronized,
     * so concurrent first calls still build only one.
     */
    private static HistoryDao instance = null;
    
    private SQLiteDatabase db = null;

    public static synchronized HistoryDao getInstance(Context context) {
        if(instance == null) {
            // Using the application context keeps the singleton from holding on to the component
            // that happened to call it first.
            instance = new HistoryDao(context.getApplicationContext());
        }
        return instance;
    }
    
    private HistoryDao(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // Opening the database here runs DatabaseHelper's onCreate or onUpgrade if needed, and the
        // same handle is then used for writes as well as reads.
        db = helper.getReadableDatabase();
    }

    /**
     * Loads every row for the page and compares the texts in Java with equals, so the match is
     * exact and case-sensitive, and input and output must not be null. The cursor is closed on
     * both the early-true path and the fall-through path.
     */
    public Boolean containsTranslateHistory(int page, String input, String output) {
        Cursor cursor = db.rawQuery("select * from translateHistory "+
                "where page=?", new String[] {String.valueOf(page)});
        if(cursor.moveToFirst()) {
            do {
                String storedInput = cursor.getString(cursor.getColumnIndex("input"));
                String storedOutput = cursor.getString(cursor.getColumnIndex("output"));
                
                if(input.equals(storedInput) && output.equals(storedOutput)) {
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        return false; 
    }
    
    public void insertFavorite(NotebookMarkItem item) {
        db.execSQL("insert into favorites(dotime,origin,target,source," +
        		"result) values(?,?,?,?,?)", 
                new Object[] {
                    item.getTime(), 
                    item.getLanguageFrom(), 
                    item.getLanguageTo(), 
                    item.getInput(), 
                    item.getOutput()});
    }
    
    public void deleteFavorite(NotebookMarkItem item) {
        // Matches on the two texts only, so every favorite with this input and output is removed,
        // whatever its languages or id.
        db.execSQL("delete from favorites where source=? and result=?", 
                new Object[] {item.getInput(), item.getOutput()});
    }
    
    public void clearFavorites() {
        db.execSQL("delete from favorites");
    }
    
    public List<NotebookMarkItem> getFavorites() {
        List<NotebookMarkItem> list = new ArrayList<NotebookMarkItem>();
        
        // Ids grow with each autoincrement insert, so descending id puts the newest first. A fresh
        // cursor sits before the first row, so the first moveToNext acts as moveToFirst, and an
        // empty table gives an empty list.
        Cursor cursor = db.rawQuery("select * from favorites " + 
                "Order by id Desc", null);
        if (cursor.moveToNext()) {
            do {
                NotebookMarkItem item = new NotebookMarkItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setTime(cursor.getLong(cursor.getColumnIndex("dotime")));
                item.setLanguageFrom(
                        cursor.getString(cursor.getColumnIndex("origin")));
                item.setLanguageTo(
                        cursor.getString(cursor.getColumnIndex("target")));
                item.setInput(cursor.getString(cursor.getColumnIndex("source")));
                item.setOutput(
                        cursor.getString(cursor.getColumnIndex("result")));
                // Every row read from this table is a favorite, so the flag is set without a
                // lookup.
                item.setFavorite(true);
                list.add(item);
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }
    
    public int getFavoriteState(String languageFrom, String languageTo, 
            String output) {
        Cursor cursor = db.rawQuery("select * from favorites "  
                                + "where origin=? and target=? and result=?", 
                                            new String[] {languageFrom,
                                                    languageTo,
                                                            output});
        // Only whether a matching row exists matters: two matching favorites still give 1, and
        // none gives 0.
        int count = cursor.moveToNext() ? 1 : 0;
        cursor.close();
        return count;
    }
    
    /**
     * Gives the same 1/0 result as getFavoriteState, but compares only the texts and ignores
     * languages.
     */
    public int hasFavoriteByText(String input, String output) {
        Cursor cursor = db.rawQuery("select * from favorites "  
                + "where source=? and result=?", 
                            new String[] {input, output});
        int count = cursor.moveToNext() ? 1 : 0;
        cursor.close();
        return count;
    }
    
    /**
     * 执行插入翻译历史操作
     */
    public void insertTranslateHistory(int page, NotebookMarkItem item) {
        // Unlike the other inserts, this one uses ContentValues with db.insert, and the returned
        // row id is not kept.
        ContentValues values = new ContentValues();
        values.put("page", page);
        values.put("input", item.getInput());
        values.put("output", item.getOutput());
        values.put("origin", item .getLanguageFrom());
        values.put("target", item .getLanguageTo());
        db.insert("translateHistory", null, values);
    }
    
    /**
     * 执行插入语音翻译历史操作
     */
    public void insertVoiceHistory(VoiceHistoryBean item) {
        // The flag column stores getDisplayLocation, and getVoiceHistory reads it back into
        // setDisplayLocation.
        db.execSQL("insert into voiceHistory(origin,target,source," +
        		"result,flag) values(?,?,?,?,?)", 
                new Object[] {item .getFromLanguage(), item .getToLanguage(), 
                        item.getSource(), item.getResult(), item.getDisplayLocation()});
    }
    
    /**
     * 查询语音翻译历史
     * @return 返回历史列表
     */
    public List<VoiceHistoryBean> getVoiceHistory() {
    		List<VoiceHistoryBean> history = new ArrayList<VoiceHistoryBean>();
    		// There is no ORDER BY and no page filter, so all voice rows come back in whatever
    		// order SQLite returns them.
    		Cursor cursor = db.rawQuery("select * from voiceHistory", null);
    		if (cursor.moveToFirst()) {
    		    do {
    		    		VoiceHistoryBean item = new VoiceHistoryBean();
    		    		item.setFromLanguage(
                                cursor.getString(cursor.getColumnIndex("origin")));
                    item .setToLanguage(
                    		cursor.getString(cursor.getColumnIndex("target")));
                    item.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    item.setResult(cursor.getString(cursor.getColumnIndex("result")));
                    item.setDisplayLocation(cursor.getInt(cursor.getColumnIndex("flag")));
                    
                    history.add(item);
    		    } while (cursor.moveToNext());
    		}
    		cursor.close();
    		return history;
    }
    
    /**
     * 删除翻译历史
     */
    public void deleteTranslateHistory(int page, int id) {
        // Both page and id must match, so an id that belongs to another page deletes nothing.
        db.execSQL("delete from translateHistory where page=? and id=?", 
                new Object[] {page, id});
    }

    /**
     * 删除某一页面的全部翻译历史
     */
    public void deleteTranslateHistoryByPage(int page) {
        db.execSQL("delete from translateHistory where page=?", 
                new Object[] {page});
    }
    
    public List<NotebookMarkItem> getHistoryList() {
        List<NotebookMarkItem> list = new ArrayList<NotebookMarkItem>();
        
        // Only page 0 is read here, newest first; translation history stored under other pages is
        // not returned by this method.
        Cursor cursor = db.rawQuery("select * from translateHistory" + 
                    " where page=0 Order by id Desc", null);
        if (cursor.moveToNext()) {
            do {
                NotebookMarkItem item = new NotebookMarkItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setInput(cursor.getString(cursor.getColumnIndex("input")));
                item.setOutput(
                        cursor.getString(cursor.getColumnIndex("output")));
                item.setLanguageFrom(
                        cursor.getString(cursor.getColumnIndex("origin")));
                item.setLanguageTo(
                        cursor.getString(cursor.getColumnIndex("target")));
                
                list.add(item);
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }
    
    /**
     * 插入语言使用历史
     */
    public void insertLanguageHistory(int page, SimpleLanguageBean language) {
    		
        // Each call appends a new row, even for a language already recorded; getTopLanguages folds
        // the repeats when reading.
        db.execSQL("insert into languageHistory"
                + "(page,language,shortLanguage)" + "values(?,?,?)",
                new Object[] {page, language.getFullName(), language.getShorthand()});
    }
    
    /**
     * 取每个页面前五条常用语言数据
     */
    public List<SimpleLanguageBean> getHistory(int page) {
        List<SimpleLanguageBean> topLanguages = new ArrayList<SimpleLanguageBean>();
        Cursor cursor = db.rawQuery("select * from languageHistory" + 
                " where page=? Order by id Desc", 
                        new String[] {String.valueOf(page)});
        if (cursor.moveToNext()) {
            do {
                SimpleLanguageBean language = new SimpleLanguageBean();
                // Columns are read by position: in languageHistory, index 2 is language and index
                // 3 is shortLanguage.
                language.setFullName(cursor.getString(2));
                language.setShorthand(cursor.getString(3));
                topLanguages.add(language);
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        return getTopLanguages(topLanguages);
    }
    
    /**
     * Takes the five newest entries and then removes repeated shorthands, so the result can hold
     * fewer than five. Example: the shorthands en, fr, en, de, fr, es give a first five of en, fr,
     * en, de, fr, which reduce to en, fr, de. An empty input gives a new empty list.
     */
    public List<SimpleLanguageBean> getTopLanguages(List<SimpleLanguageBean> languages) {
        if (languages.size() == 0) {
            return new ArrayList<SimpleLanguageBean>();
        }
        if(languages.size() < 5) {
        		return removeDuplicateLanguages(languages);
        } else {
        		// subList returns a view, so the removals made by removeDuplicateLanguages also
        		// change the backing list.
        		return removeDuplicateLanguages(languages.subList(0, 5));
        }
    }
    
    /**
     * 删除重复元素
     */
    private List<SimpleLanguageBean> removeDuplicateLanguages(
    		List<SimpleLanguageBean> languages) {
    		// Keeps the first occurrence of each shorthand, which is the newest one given the
    		// id-descending order. j walks down from the end to i+1, so a removal never shifts an
    		// index that is still to be checked. The list is changed in place, so it must be
    		// modifiable, and shorthands must be non-null. Trace for en, fr, en, de, fr: i=0
    		// removes the second en, i=1 removes the last fr, and the result is en, fr, de.
    		for(int i=0; i<languages.size()-1; i++) {
    			for(int j=languages.size()-1; j>i; j--) {
    				if(languages.get(j).getShorthand().equals(languages .get(i).getShorthand())) {
    					languages.remove(j);
    				}
    			}
    		}
    		return languages;
    }
    
    public ContentValues getChooseLanguage(int page) {
        ContentValues cv = new ContentValues();
        Cursor cursor = db.rawQuery("select * from chooseLanguage " +
                "where page=?", new String[] {String.valueOf(page)});
        // Only the first row for the page is read. If the page has no row, the returned
        // ContentValues is empty, so callers must check whether the keys are present.
        if(cursor.moveToFirst()) {
            cv.put("origin", 
                    cursor.getString(cursor.getColumnIndex("origin")));
            cv.put("target", 
                    cursor.getString(cursor.getColumnIndex("target")));
        }
        cursor.close();
        return cv;
    }
    
    /**
     * type 0 sets origin, 1 sets target, and any other value does nothing. The update touches no
     * row if the page has none yet, so saveLanguages must run first.
     */
    public void updateLanguage(int page, int type, String language) {
        if(type == 0) {
            db.execSQL("update chooseLanguage set origin=?"
                    + " where page=?", new String[] 
                            {language, String.valueOf(page)});
        } else if(type == 1) {
            db.execSQL("update chooseLanguage set target=?"
                    + " where page=?", new String[] 
                            {language, String.valueOf(page)});
        }
    }
    
    public void saveLanguages(int page, String origin, String target) {
        // Inserts a new row on every call. A page saved twice keeps two rows: getChooseLanguage
        // reads whichever row SQLite returns first, while updateLanguage changes both.
        db.execSQL("insert into chooseLanguage"
                + "(page,origin,target)" + "values(?,?,?)",
                new Object[] {page, origin, target});
    }
}
