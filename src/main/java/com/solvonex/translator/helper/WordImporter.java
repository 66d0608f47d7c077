package com.solvonex.translator.helper;

import android.content.Context;
import android.text.TextUtils;

import com.solvonex.translator.data.WordStudyDao;
import com.solvonex.translator.model.WordStudyBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WordImporter {
    public static void importWordsFromAssets(final Context context , final String name) {
        // The import runs off the calling thread, so the word-written flag is set later, not when
        // this returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = context.getAssets().open(name);
                    if (inputStream != null) {
                        InputStreamReader inputreader = new InputStreamReader(inputStream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        int i = 0;
                        String line = "";
                        long start = System.currentTimeMillis();
                        System.out.println(start + " insert start");
                        WordStudyDao.getInstance(context).beginTransaction();
                        while ((line = buffreader.readLine()) != null){
                            if(!TextUtils.isEmpty(line)){
                                WordStudyBean word = new WordStudyBean();
                                word.setCount(0);
                                word.setWord(line);
                                WordStudyDao.getInstance(context).insertWord(word);
                            }
                            i++;
                            // Commits every 1000 lines, counting empty lines too, so each batch
                            // holds at most 1000 inserts. Batches already committed stay in the
                            // database if a later read fails.
                            if(i%1000 == 0){
                                WordStudyDao.getInstance(context).commitTransaction();
                                WordStudyDao.getInstance(context).beginTransaction();
                            }
                        }
                        WordStudyDao.getInstance(context).commitTransaction();
                        long end = System.currentTimeMillis();
                        System.out.println(end + " insert end");
                        inputStream.close();

                        // Reached only after the final commit. An IOException anywhere above
                        // leaves the flag unset.
                        AppPrefs.setWordWriteSuccess(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
