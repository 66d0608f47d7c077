package com.solvonex.translator.api;

import android.media.MediaPlayer;

/**
 * Playback events from speak. onCompletion2 receives the language and text that were spoken.
 */
public interface VoiceListener {
    public void onCompletion2(String language, String txt, MediaPlayer mp);
    public void onFinish2();
    public void onError();
}
