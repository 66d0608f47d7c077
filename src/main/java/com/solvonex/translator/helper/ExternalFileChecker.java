package com.solvonex.translator.helper;

import android.os.Environment;
import android.util.Log;

import com.solvonex.translator.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ExternalFileChecker {
    /**
     * True only if the file opens and is read to the end. Its contents are only logged.
     */
    public static boolean isExternalFileReadable(){
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        String path = "";
        // If storage is not mounted, no path is built and opening fails with
        // FileNotFoundException, which gives false.
        if(sdCardExist) {
            // The folder name depends on the channel, so each channel checks a different file.
            path = Environment.getExternalStorageDirectory().getPath() + "/test."+ AppInfo.getChannel(App.getInstance()) + "/test.txt";
            Log.e("文件读取","path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                Log.e("文件读取","file info : " + str);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("文件读取","file info : FileNotFoundException false");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("文件读取","file info : IOException false");
            return false;
        } finally {
            // Closing the file stream also releases what the reader holds.
            StreamUtils.closeStream(in);
        }
    }
}
