/*
 * Translates text and plays speech through Google endpoints, handing each URL with its params and
 * headers to com.b.a.a_2 and handling the outcome in overridden methods of d and c_2. translate
 * parses a JSON batch with Gson and translateFree reads nested JSON arrays with org.json; both
 * report to the TranslateCallback with mode 1. speak plays the fetched clip on the one MediaPlayer
 * the engine owns and calls itself again on failure, counting attempts in the retryCount field
 * shared by all speak calls. Outcomes are logged through FirebaseTracker.
 */
package com.solvonex.translator.api.google;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.b.a.c.c_2;
import com.b.a.c.d;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solvonex.translator.App;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.TranslateEngine;
import com.solvonex.translator.api.VoiceListener;
import com.solvonex.translator.api.translation.bean.TranslateBatch;
import com.solvonex.translator.api.translation.bean.TranslateResponse;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

public class GoogleTranslateEngine implements TranslateEngine {

    /**
     * Created once and reused for every clip.
     */
    private MediaPlayer player;

    public GoogleTranslateEngine() {
        player = new MediaPlayer();
    }

    @Override
    public void translate(String from, String to, String translationText, final TranslateCallback callback) {

        // Only q, target and key are sent; from is not part of this request.
        com.b.a.a_2.<String>a("https://translation.googleapis.com/language/translate/v2")
                .params("q",translationText)
                .params("target", to)
                .params("key","YOUR_GOOGLE_API_KEY")
                .execute(new d() {
                    @Override
                    public void c(com.b.a.i.e<String> response) {
                        // The string from response.d() is parsed as a TranslateBatch, and any
                        // exception is swallowed and ends in the generic onError below.
                        String text = response.d();
                        if(!TextUtils.isEmpty(text))
                        {
                            try{
                                Gson gson = new Gson();
                                TranslateBatch translateBatch = gson.fromJson(text,TranslateBatch.class);
                                if(translateBatch!=null){
                                    // Only the first item is delivered. An empty, unparsable or
                                    // itemless body goes on to onError below.
                                    if(translateBatch.getBatch()!=null&&translateBatch.getBatch().getItems()!=null&&translateBatch.getBatch().getItems().size()>0){
                                        FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口","Google_pay","请求成功");
                                        callback.onSuccess(translateBatch.getBatch().getItems().get(0).getText(),1);
                                        return;
                                    }
                                }
                            }catch (Exception e)
                            {

                            }

                        }
                        callback.onError("google api response empty",1);

                    }

                    @Override
                    public void b(com.b.a.i.e<String> response) {
                        super.b(response);
                        FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口","Google_pay","请求失败");
                        // The string from response.d() is parsed as a TranslateResponse; a parse
                        // error leaves errorResponse null.
                        String responseStr = response.d();
                        if(!TextUtils.isEmpty(responseStr)){
                            Gson gson = new Gson();
                            TranslateResponse errorResponse = null;
                            try {
                                errorResponse = gson.fromJson(responseStr,TranslateResponse.class);
                            } catch (JsonSyntaxException e) {
                            }

                            // A body of another shape carries no error text of this kind.
                            callback.onError(errorResponse != null && errorResponse.getData() != null ? errorResponse.getData().getText() : "google api response empty",1);
                        }else {
                            callback.onError("google api response empty",1);
                        }

                    }
                });

    }

    @Override
    public void translateFree(String from, String to, String translationText, final TranslateCallback callback) {
        // sl carries from as given; Translator always passes auto here.
        com.b.a.a_2.<String>a("https://translate.googleapis.com/translate_a/single")
                .headers("User-Agent","Mozilla/5.0")
                .params("client","gtx")
                .params("sl",from)
                .params("tl",to)
                .params("dt","t")
                .params("q",translationText)
                .execute(new d() {
                    @Override
                    public void c(com.b.a.i.e<String> response) {
                        String text = response.d();
                        if(!TextUtils.isEmpty(text))
                        {
                            try{
                                // the translated text sits at [0][0][0] of the response
                                JSONArray jsonArray = new JSONArray(text);
                                // A missing element or a non-array value throws, and the exception
                                // message goes to onError.
                                JSONArray array = (JSONArray) ((JSONArray) jsonArray.get(0)).get(0);
                                FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口","Google_Free","请求成功");
                                callback.onSuccess(array.get(0).toString(),1);

                            }catch (Exception e)
                            {
                                callback.onError(e.getMessage(),1);
                                e.printStackTrace();
                            }

                        }else {
                            callback.onError("free interface is failure",1);
                        }

                    }

                    @Override
                    public void b(com.b.a.i.e<String> response) {
                        super.b(response);
                        FirebaseTracker.getInstance(App.getInstance()).logEvent("翻译接口","Google_Free","请求失败");
                        // Reports a fixed message without reading the response.
                        callback.onError("free interface is failure",1);
                    }
                });
    }

    /**
     * Shared by every speak call on this engine: incremented per attempt and reset to 0 in c, on a
     * 404 and after the last retry.
     */
    private int retryCount = 0;
    @Override
    public void speak(final Context context, final String language, final String voice, final String text, final VoiceListener listener) {
    // The first call sets it to 1, and each non-404 result in b calls speak again, giving 2 then
    // 3; the third such result finds 3, resets it and calls onError, making three requests in all.
    retryCount++;
        // Only voice is sent, as tl. language is passed on to a retry but never used in the
        // request.
        com.b.a.a_2.<File>a("https://translate.google.com/translate_tts?ie=UTF-8&tl="+ voice+"&client=tw-ob&q="+ Uri.encode(text))
                .tag(context)
                .headers("Content-Type","application/x-www-form-urlencoded")
                .headers("Ocp-Apim-Subscription-Key","YOUR_SUBSCRIPTION_KEY")
                .execute(new c_2(Environment.getExternalStorageDirectory().getPath(), "voice.wav") {
                    @Override
                    public void c(com.b.a.i.e<File> response) {
                        retryCount = 0;
                        File voiceFile = response.d();
                        try {
                            // reset returns the player to idle, so a new clip stops whatever the
                            // previous speak was playing.
                            player.reset();
                            player.setDataSource(voiceFile.getAbsolutePath());
                            // Preparation is asynchronous, and playback starts only in onPrepared.
                            player.prepareAsync();
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // The voice code, not language, is passed as
                                            // onCompletion's first argument.
                                            listener.onCompletion(voice,text,mp);
                                        }
                                    });


                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Only an IOException from setDataSource reaches here and reports
                            // onError.
                            listener.onError();
                        }
                    }

                    @Override
                    public void a() {
                        Log.e("发音接口","onFinish =");
                        listener.onFinish();
                    }

                    @Override
                    public void b(com.b.a.i.e<File> response) {
                        super.b(response);
                        int errorCode = response.a();
                        Log.e("发音接口","errorCode ="+errorCode);
                        // 404 is final; other failures are retried up to three attempts
                        if(errorCode==404){
                            retryCount = 0;
                            listener.onError();
                        }else {
                            if(retryCount<3){
                            // The retry starts a new request before this method returns, so the
                            // file cleanup below still runs for this failed attempt.
                            speak(context,language,voice,text,listener);
                            }else if(retryCount>=3){
                                retryCount = 0;
                                listener.onError();
                            }
                        }

                        // Any file from response.d() is deleted, whether or not a retry was
                        // started.
                        File voiceFile = response.d();
                        if(voiceFile!=null){
                            if(voiceFile.isFile()&&voiceFile.exists())
                                voiceFile.delete();
                        }


                    }
                });
    }
}
