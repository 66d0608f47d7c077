package com.solvonex.translator.api.microsoft;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;

import com.b.a.c.c_2;
import com.b.a.c.d;
import com.solvonex.translator.api.TranslateCallback;
import com.solvonex.translator.api.TranslateEngine;
import com.solvonex.translator.api.VoiceListener;
import com.speech.tts.client.TtsUrlBuilder;

import java.io.File;
import java.io.IOException;

/**
 * Microsoft backend: text goes through the translator's V2 endpoint, speech through the audio URL
 * of TtsUrlBuilder. An empty from leaves the source out so the service detects it.
 */
public class MicrosoftTranslator implements TranslateEngine {

    private MediaPlayer player;

    public MicrosoftTranslator() {
        player = new MediaPlayer();
    }

    @Override
    public void translate(String from, String to, String translationText, TranslateCallback callback) {
        request(from, to, translationText, 3, callback);
    }

    @Override
    public void translateFree(String from, String to, String translationText, TranslateCallback callback) {
        request(from, to, translationText, 1, callback);
    }

    private void request(String from, String to, String translationText, final int mode, final TranslateCallback callback) {
        com.b.a.j.a_2 request = com.b.a.a_2.a("https://api.microsofttranslator.com/V2/Http.svc/Translate")
                .headers("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY");
        if (!TextUtils.isEmpty(from)) {
            request.params("from", from);
        }
        request.params("to", to)
                .params("text", translationText)
                .execute(new d() {
                    @Override
                    public void c(com.b.a.i.e<String> response) {
                        String result = com.c.a.b.a_2.a(response.d());
                        if (!TextUtils.isEmpty(result)) {
                            callback.onSuccess(result, mode);
                        } else {
                            callback.onError("microsoft api response empty", mode);
                        }
                    }

                    @Override
                    public void b(com.b.a.i.e<String> response) {
                        super.b(response);
                        callback.onError("microsoft interface is failure", mode);
                    }
                });
    }

    @Override
    public void speak(Context context, String language, final String voice, final String text, final VoiceListener listener) {
        com.b.a.a_2.<File>a(TtsUrlBuilder.buildAudioUrl(text, voice))
                .tag(context)
                .headers("Content-Type", "application/x-www-form-urlencoded")
                .headers("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY")
                .execute(new c_2(Environment.getExternalStorageDirectory().getPath(), "voice_microsoft.wav") {
                    @Override
                    public void c(com.b.a.i.e<File> response) {
                        File voiceFile = response.d();
                        try {
                            player.reset();
                            player.setDataSource(voiceFile.getAbsolutePath());
                            player.prepareAsync();
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            listener.onCompletion(voice, text, mp);
                                        }
                                    });
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onError();
                        }
                    }

                    @Override
                    public void a() {
                        listener.onFinish();
                    }

                    @Override
                    public void b(com.b.a.i.e<File> response) {
                        super.b(response);
                        listener.onError();
                        File voiceFile = response.d();
                        if (voiceFile != null && voiceFile.isFile()) {
                            voiceFile.delete();
                        }
                    }
                });
    }
}
