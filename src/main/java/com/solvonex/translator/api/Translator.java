/*
 * Picks one of two engines per call and forwards the request to it. translate maps mode 0 to
 * Google translateFree, 1 to Microsoft translateFree, 2 to Google translate and 3 to Microsoft
 * translate. speak sends mode 0 to Google and any other mode to Microsoft.
 */
package com.solvonex.translator.api;

import android.content.Context;
import android.text.TextUtils;

import com.solvonex.translator.api.google.GoogleTranslateEngine;
import com.solvonex.translator.api.microsoft.MicrosoftTranslator;

public class Translator {

    private LanguageList languageList;
    private Context context;
    private TranslateEngine microsoftEngine;
    private TranslateEngine googleEngine;

    public Translator(Context context) {
        this.context = context;
        languageList = new LanguageList(context);
        microsoftEngine = new MicrosoftTranslator();
        googleEngine = new GoogleTranslateEngine();
    }

    /**
     * A mode outside 0 to 3 sends nothing and never calls the callback. The source detect becomes
     * auto for Google's free call and an empty string for the other three.
     */
    public void translate(String from, String to, String translationText,int mode, TranslateCallback callback)
    {
        if ("detect".equals(from)) {
            if (mode == 0) {
                googleEngine.translateFree("auto", to, translationText, callback);
            } else if (mode == 1) {
                microsoftEngine.translateFree("", to, translationText, callback);
            } else if (mode == 2) {
                googleEngine.translate("", to, translationText, callback);
            }else if (mode == 3) {
                microsoftEngine.translate("", to, translationText, callback);
            }
        }
        else
        {
            // Mode 0 sends auto even when a source language is given.
            if (mode == 0) {
                googleEngine.translateFree("auto", to, translationText, callback);
            } else if (mode == 1) {
                microsoftEngine.translateFree(from, to, translationText, callback);
            } else if (mode == 2) {
                googleEngine.translate(from, to, translationText, callback);
            }else if (mode == 3) {
                microsoftEngine.translate(from, to, translationText, callback);
            }

        }
    }

    public void speak(String language, String voice, String text,int mode,VoiceListener listener)
    {
        // A null or empty voice skips playback, and the listener is never called.
        if(!TextUtils.isEmpty(voice)) {
            if (mode == 0){
                googleEngine.speak(context, language, voice, text,listener);
            }else {
                microsoftEngine.speak(context, language, voice, text,listener);
            }
        }
    }
}
