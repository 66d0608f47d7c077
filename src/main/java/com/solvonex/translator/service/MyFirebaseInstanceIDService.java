/*
 * Hooks into Firebase instance-ID events. On creation, it calls FirebaseMessaging with "info",
 * then with "test" or "translatorV6". The choice depends on whether a test.txt file can be read
 * from external storage. When the ID is refreshed, it takes the value from FirebaseInstanceId and
 * logs it as a "user_id" event through FirebaseTracker.
 */
package com.solvonex.translator.service;

import android.os.Environment;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.helper.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService{

    @Override
    public void onCreate() {
        super.onCreate();
        // The "test" or "translatorV6" argument below depends only on hasTestFile, so putting that
        // file on the device switches this install to "test".
        FirebaseMessaging.getInstance().b("info");
        if (hasTestFile()) {
            FirebaseMessaging.getInstance().a("test");
            Log.e("文件读取", "file info : test");
        }else {
            FirebaseMessaging.getInstance().a("translatorV6");
            Log.e("文件读取", "file info : translatorV6");
        }
    }

    /**
     * Returns true only if art.keplers.translate.cancer/test.txt under the external storage root
     * opens and can be read to the end, logging each line. A missing file gives a
     * FileNotFoundException, and a read error gives an IOException; both return false.
     */
    private boolean hasTestFile() {
        String state = Environment.getExternalStorageState();
        File file = null;
        String path = "";
        // The path is filled in only when external storage is mounted; otherwise it stays empty,
        // and opening the file goes to the catch branches.
        if(state.equals(Environment.MEDIA_MOUNTED)){
            path = Environment.getExternalStorageDirectory().getPath()+"/art.keplers.translate.cancer/test.txt";
            Log.e("文件读取", "path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        file = new File(path);
        String strLine = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(streamReader);
            while ((strLine = reader.readLine()) != null) {
                Log.e("文件读取", "file info : " + strLine);
            }
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Log.e("文件读取", "file info : FileNotFoundException false");
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            Log.e("文件读取", "file info : IOException false");
            return false;
        } finally {
            StreamUtils.closeStream(fis);
        }
    }

    @Override
    public void onTokenRefresh() {
        // The string returned by the instance-ID call is logged, then passed on to saveUserId.
        String refreshedToken = FirebaseInstanceId.getInstance().c();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
        saveUserId(refreshedToken);
    }

    /**
     * Sends the id as the value of a "user_id" analytics event and writes it to the error log
     * twice.
     */
    private void saveUserId(String id) {
        FirebaseTracker.getInstance(this).logEvent("user_id", id);
        Log.e("id", id);
        Log.e("id===========", id);
    }
}
