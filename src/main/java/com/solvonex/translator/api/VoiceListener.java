package com.solvonex.translator.api;

import android.media.MediaPlayer;

/**
 * Playback events from speak. onCompletion receives the language and text that were spoken.
 */
public interface VoiceListener {
    public void onCompletion(String language, String txt, MediaPlayer mp);
    public void onFinish();
    public void onError();
}
