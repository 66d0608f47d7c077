/*
 * Holds one shared recorder that hands the actual recording to AudioRecordManager. Callers set a
 * listener, call startRecording, and later call stopRecording, which reports the file.
 */
package com.solvonex.translator.helper;

import com.solvonex.translator.App;
import com.solvonex.translator.ui.fragment.AudioRecordManager;

import java.io.File;

/**
 * Hold-to-talk recording for the text page: a 16 kHz mono WAV in the app's files directory,
 * handed to the listener when recording stops.
 */
public class VoiceRecorder {
    private static VoiceRecorder instance;

    private VoiceRecorderListener listener;
    private File recordFile;

    public interface VoiceRecorderListener {
        void onRecordFinished(File file);
    }

    private VoiceRecorder() {
    }

    /**
     * Synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    public void setRecordListener(VoiceRecorderListener listener) {
        this.listener = listener;
    }

    public void startRecording() {
        // The file name is fixed, so every recording is given the same path as the one before it.
        recordFile = new File(App.getInstance().getFilesDir(), "voice_input.wav");
        AudioRecordManager.getInstance().startRecording(recordFile.getPath());
    }

    /**
     * Completes the WAV file, then passes it to the listener.
     */
    public void stopRecording() {
        AudioRecordManager.getInstance().stopRecording();
        // Without a listener, the file is simply left in place.
        if (listener != null) {
            listener.onRecordFinished(recordFile);
        }
    }
}
