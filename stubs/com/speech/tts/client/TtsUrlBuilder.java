// Stand-in for the text-to-speech client library the app calls (not served by any registry here).
// Own code: builds the URL of the speech endpoint.
package com.speech.tts.client;

import com.b.a.ServerUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TtsUrlBuilder {

    /**
     * The URL that answers with the audio of text spoken in language:
     * https://tts.speech.example/v1/speak?text=..&lang=.., sent to this machine like every
     * request when translator.server.url is set.
     */
    public static String buildAudioUrl(String text, String language) {
        try {
            return ServerUrl.rewrite("https://tts.speech.example/v1/speak?text="
                    + URLEncoder.encode(text, "UTF-8") + "&lang=" + URLEncoder.encode(language, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
