package com.tencent.trro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import androidx.annotation.Nullable;

import com.tencent.trro.util.TXLogger;

import java.lang.ref.WeakReference;

/**
 * Captures mono 16-bit PCM at 16 kHz from the voice-communication source and hands fixed 320-byte
 * frames to a weakly held sink from its own thread.
 */
public class AudioEngine {
    public final int audioSource;
    public final int audioFormat;
    public int sampleRate;
    public int channelConfig;
    public AudioRecord audioRecord;
    @Nullable
    public AudioRecordThread recordThread;
    /**
     * Held weakly, so the engine does not keep the sink alive; once it is collected, frames are
     * read and dropped.
     */
    public WeakReference<AudioSink> callbackRef;

    public AudioEngine(AudioSink callback) {
        this.callbackRef = new WeakReference<>(callback);
        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        sampleRate = 16000;
    }

    /**
     * The route argument is not used; only the audio mode is switched to in-communication.
     */
    public void setCommunicationMode(Context context, AudioRoute route) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @SuppressLint("MissingPermission")
    public boolean startLocalAudio() {
        TXLogger.i("AudioEngine", "startLocalAudio");
        // A capture that is already running counts as success, so repeated calls never start a
        // second reader thread.
        if (recordThread != null && recordThread.isRunning()) {
            return true;
        }
        if (this.audioRecord == null) {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            this.audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
        }
        try {
            this.audioRecord.startRecording();
        } catch (IllegalStateException e) {
            return false;
        }
        // startRecording can return without throwing and still leave the recorder idle, so the
        // state is checked before a reader thread is started.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        recordThread = new AudioRecordThread();
        recordThread.start();
        return true;
    }

    public void stopLocalAudio() {
        TXLogger.i("AudioEngine", "stopLocalAudio");
        if (recordThread != null) {
            recordThread.stopThread();
            // Waits at most 2 s; on timeout only an error is logged and teardown continues.
            if (!ThreadUtils.joinWithTimeout(recordThread, 2000L)) {
                TXLogger.e("AudioEngine", "Join of AudioRecordJavaThread timed out");
            }
        }
        recordThread = null;
        releaseAudioRecord();
    }

    public final void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public class AudioRecordThread extends Thread {
        public volatile boolean running;
        public AudioRecordThread() {
            running = true;
        }

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            FrameData frameData = new FrameData();
            while (running) {
                // 写固定大小
                byte[] data = new byte[320];
                // Negative results are error codes and the frame is skipped; a count of 0 still
                // delivers the array.
                if (audioRecord.read(data, 0, 320) >= 0) {
                    // The frame reuses width for the sample rate and height for the channel count.
                    frameData.width = sampleRate;
                    frameData.height = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                    frameData.timestamp = System.currentTimeMillis();
                    frameData.data = data;
                    AudioSink callback = callbackRef.get();
                    if (callback != null) {
                        callback.onAudioFrame(frameData);
                    }
                }

            }
            // The recorder is stopped on this thread after the loop ends; an IllegalStateException
            // from stop is ignored.
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                return;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void stopThread() {
            running = false;
        }
    }
}
