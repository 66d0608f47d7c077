/*
 * Creates and upgrades the SQLite file translator.db at schema version 4, which holds six tables:
 * language use history, translation history, the chosen language pair per page, voice history,
 * favorites and word study counts. A fresh install runs onCreate and gets every table in its
 * latest shape. A file stored at a lower version goes through onUpgrade instead.
 */
package com.solvonex.translator.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares the version 4 passed here with the version stored in the file,
        // and calls onUpgrade with the stored value when that value is lower.
        super(context, "translator.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The page column in this table and the next two keeps rows apart by the page argument
        // that HistoryDao methods pass in.
        db.execSQL("create table languageHistory"
                + "(id integer primary key autoincrement,"
                + "page integer," + "language text," + "shortLanguage text);"
                );
        
        // On a fresh install this table already has origin and target, which the version-3 upgrade
        // step adds to older files with ALTER TABLE.
        db.execSQL("create table translateHistory"
                + "(id integer primary key autoincrement,"
                + "page integer," + "origin text,"+ "target text,"
                + "input text," + "output text);"
                );
        
        db.execSQL("create table chooseLanguage"
                + "(id integer primary key autoincrement,"
                + "page integer," + "origin text,"+ "target text);");
        
        db.execSQL("create table voiceHistory"
                + "(id integer primary key autoincrement,"
                + "origin text,"
                + "target text," + "source text,"+ "result text," + "flag integer);");
        db.execSQL("create table favorites"
                + "(id integer primary key autoincrement,"
                + "dotime long,"
                + "origin text,"
                + "target text," + "source text," + "result text);");
        // WordStudyDao reads this table by column position (0 id, 1 word, 2 count), so the column
        // order here must stay as it is.
        db.execSQL("create table " + "wordStudy"
            	+ "(id integer primary key autoincrement," 
	            + "word text,"
	            + "count integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run depend on oldVersion. A version-1 file gets favorites, then wordStudy,
        // then the two columns. A version-2 file skips favorites. A version-3 file only gets the
        // columns. Any other oldVersion matches no case and changes nothing.
        if (oldVersion != newVersion) {
            switch (oldVersion) {
                case 1:
                    db.execSQL("create table favorites"
                            + "(id integer primary key autoincrement,"
                            + "dotime long,"
                            + "origin text,"
                            + "target text," + "source text," + "result text);");
                // There is no break after this case or the next, so a version-1 or version-2
                // database also runs every later step below.
                case 2:
                	db.execSQL("create table " + "wordStudy"
                        	+ "(id integer primary key autoincrement," 
                            + "word text,"
                            + "count integer);");
                case 3:
                    db.execSQL("alter table translateHistory add column origin text");
                    db.execSQL("alter table translateHistory add column target text");
                    break;
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }
}
