/*
 * One translation backend: two translate variants reporting to TranslateCallback, and speech
 * playback reporting to VoiceListener.
 */
package com.solvonex.translator.api;

import android.content.Context;

public interface TranslateEngine {

    public void translate(String from, String to, String translationText, TranslateCallback callback);
    public void translateFree(String from, String to, String translationText, TranslateCallback callback);
    public void speak(Context context,String language,String voice,String text,VoiceListener listener);
}
