/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file through one shared AudioRecord. The
 * constructor sizes the buffers and registers positionListener for periodic callbacks.
 * startRecording creates the file, writes a 44-byte header with zero sizes and starts capture.
 * Each callback then appends one period of samples and counts the bytes, and stopRecording stops
 * capture and patches the two size fields before closing. Calls must go start then stop, since
 * stopRecording writes to the file that startRecording opened; release drops both the AudioRecord
 * and the singleton.
 */
package com.solvonex.translator.ui.fragment;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecordManager {

    //单例
    private static AudioRecordManager instance = null;

    //采样率
    private int sampleRate = 16000;

    //声道设置：MONO单声道
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    //音频数据格式:PCM 16位每个样本
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    //录制音频的录音机
    private AudioRecord audioRecord;

    //缓存音频数据
    private byte[] buffer;

    //录制的声音文件所在路径
    private String outputPath;

    /**
     * AudioRecord录音缓存大小
     */
    private int bufferSize = 0;

    /**
     * 每次通知间隔的音频帧数
     */
    private int framesPerPeriod;

    /**
     * WAV格式声音大小
     */
    private int bytesWritten;

    //判断是否是在录制状态
    private boolean recording = false;

    /**
     * Feeds every buffer size and the header's byte rate, block align and bits-per-sample fields.
     */
    private short bitsPerSample = 16;  //support only 16 bits per sample

    private short channelCount = 1;

    /**
     * Cached result of checkPermission: 2 once the start/stop probe succeeds, STATE_UNINITIALIZED
     * (0) if it threw; callers only compare it with 0.
     */
    private int permissionState;

    /**
     * Set after the first probe, so later checkPermission calls return the cached value without
     * touching the recorder.
     */
    private boolean permissionChecked;

    /**
     * Opened by writeWavHeader, appended to by positionListener, then patched and closed by
     * stopRecording.
     */
    private RandomAccessFile wavFile;

    /**
     * Field initializers run before this body, so positionListener already exists when
     * initRecorder registers it.
     */
    public AudioRecordManager() {
        initRecorder();
    }

    private void initRecorder() {
        try {
            // At 16000 Hz one 120 ms period is 16000 * 120 / 1000 = 1920 frames.
            framesPerPeriod = sampleRate * 120 / 1000; //120 milliseconds
            // Room for two periods of 16-bit mono samples: 1920 * 2 * 16 * 1 / 8 = 7680 bytes.
            bufferSize = framesPerPeriod * 2 * bitsPerSample * channelCount / 8;
            // If the platform minimum is larger, the buffer grows to it and the period is
            // recomputed as half of it in frames: a minimum of M bytes gives M / 4 frames.
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                framesPerPeriod = bufferSize / (2 * bitsPerSample * channelCount / 8);
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            // The constructor can return an object that is not initialized; this turns that case
            // into an exception so it is logged below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            // The listener fires every framesPerPeriod frames once recording starts, and it is
            // what writes audio to the file.
            audioRecord.setRecordPositionUpdateListener(positionListener);
            audioRecord.setPositionNotificationPeriod(framesPerPeriod);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        this.outputPath = null;
    }

    /**
     * 单例模式，获取instance实例
     */
    public static AudioRecordManager getInstance() {
        // Lazily creates the shared recorder; the second check inside the lock keeps two threads
        // from both constructing one.
        if (instance == null) {
            synchronized (AudioRecordManager.class) {
                if (instance == null) {
                    instance = new AudioRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取录音对象的状态
     */
    public int getRecordState() {
        // The fragment treats STATE_UNINITIALIZED (0) the same as RECORDSTATE_STOPPED when
        // deciding whether a press may start a take.
        if (audioRecord != null) {
            //未初始化时返回0，否则返回录制状态
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                return audioRecord.getRecordingState();
            } else {
                return AudioRecord.STATE_UNINITIALIZED;
            }
        } else {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    /**
     * Probes by starting and immediately stopping the recorder; any exception, including one from
     * a null audioRecord, records 0.
     */
    public int checkPermission() {
        if (permissionChecked)
            return permissionState;
        try {
            audioRecord.startRecording();
            audioRecord.stop();
            permissionState = 2; // 能够开始录音，视为有权限
        } catch (Exception e) {
            if (audioRecord != null) {
                Log.d("CheckAudioPermission", "无法进入录音初始状态");
            }
            permissionState = AudioRecord.STATE_UNINITIALIZED;
        }
        permissionChecked = true;
        return permissionState;
    }

    private void writeWavHeader() {
        try {
            // The file at outputPath was just created by createOutputFile, so this must run after
            // it.
            wavFile = new RandomAccessFile(outputPath, "rw");
            wavFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            // RandomAccessFile writes ints and shorts big-endian, so each numeric field is
            // byte-reversed into the little-endian order RIFF uses; the tags are written one byte
            // per character.
            wavFile.writeBytes("RIFF");
            // Offset 4: RIFF size, patched by stopRecording.
            wavFile.writeInt(0); // Final file size not known yet, write 0
            wavFile.writeBytes("WAVE");
            wavFile.writeBytes("fmt ");
            wavFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            wavFile.writeShort(Short.reverseBytes(channelCount));// Number of channels, 1 for mono, 2 for stereo
            wavFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
            wavFile.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channelCount / 8)); // Byte rate, SampleRate * NumberOfChannels * BitsPerSample/8
            wavFile.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // Block align, NumberOfChannels * BitsPerSample/8
            wavFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
            wavFile.writeBytes("data");
            // Offset 40: data size, also patched by stopRecording; sample data starts at byte 44.
            wavFile.writeInt(0); // Data chunk size not known yet, write 0
            // One period of samples: 1920 * 16 / 8 * 1 = 3840 bytes at the default rate, half of
            // bufferSize.
            buffer = new byte[framesPerPeriod * bitsPerSample / 8 * channelCount];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //根据文件路径创建文件
    private void createOutputFile(String filepath) throws IOException {
        // Any earlier take at this path is deleted first, so each recording starts from an empty
        // file.
        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        this.outputPath = filepath;
    }

    //开始录音，并将录音文件保存到指定路径下
    public void startRecording(String filepath) {
        // Reset before the header is written, so the sizes patched at stop count only this take.
        bytesWritten = 0;
        try {
            // Order matters: the file must exist and outputPath be set before the header, and the
            // header step allocates buffer before the read below uses it.
            createOutputFile(filepath);
            writeWavHeader();
            audioRecord.startRecording();
            // This first read fills buffer right after start; its samples are not written to the
            // file, which only positionListener appends to.
            audioRecord.read(buffer, 0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads into a local array while recording is set and keeps nothing; the file is written by
     * positionListener instead.
     */
    Runnable recordLoop = new Runnable() {

        @Override
        public void run() {
            try {
                Log.d("AudioRecordManager", "startRecording");
                //设置线程的优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                byte[] byteBuffer = new byte[bufferSize];
                while (recording) {
                    if (audioRecord != null) {
                        int end = audioRecord.read(byteBuffer, 0, buffer.length);
                        if (end == AudioRecord.ERROR_INVALID_OPERATION)
                            continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            try {
                // Reads one period of buffer.length bytes and appends it after the header, so at
                // the defaults the file and bytesWritten grow by 3840 bytes every 120 ms.
                audioRecord.read(buffer, 0, buffer.length); // Fill buffer with available audio
                wavFile.write(buffer); // Write buffer to file
                bytesWritten += buffer.length;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }
    };

    public void release() {

        try {
            if (audioRecord != null) {
                audioRecord.release();
                // After this, every later call on this instance finds no AudioRecord.
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The next getInstance builds a new instance with its own AudioRecord.
        instance = null;

    }


    //停止录音
    public void stopRecording() {

        try {
            if (audioRecord != null) {
                audioRecord.stop();
                // Patches the header: for 38400 data bytes (ten periods, 1.2 s) offset 4 gets 36 +
                // 38400 = 38436 and offset 40 gets 38400, then the file is closed.
                wavFile.seek(4);
                wavFile.writeInt(Integer.reverseBytes(36 + bytesWritten)); // ChunkSize
                wavFile.seek(40);
                wavFile.writeInt(Integer.reverseBytes(bytesWritten)); // Subchunk2Size
                wavFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
