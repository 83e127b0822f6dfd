/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM through an AudioRecord and passes it, 320
 * bytes at a time, to a listener held by weak reference. startLocalAudio creates the recorder on
 * first use, starts recording and then launches an AudioRecordThread that reads in a loop and
 * fills a TRROAudioFrame for each read. stopLocalAudio clears the thread's running flag, waits up
 * to 2 s for it and then releases the recorder. The capture thread reads audioRecord, sampleRate
 * and channelConfig directly from the engine, and it stops the recorder itself after its loop
 * ends, so release comes after the wait.
 */
package com.tencent.trro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import androidx.annotation.Nullable;

import com.tencent.trro.api.TrroCloudDef.TRROAudioFrame;

import java.lang.ref.WeakReference;

public class AudioEngine {

    public final int audioSource;

    public final int audioFormat;

    public int channelConfig;

    public int sampleRate;

    public @Nullable AudioRecord audioRecord;

    public @Nullable AudioRecordThread recordThread;

    /**
     * Once the listener is garbage-collected, frames are still read but dropped at the null check
     * in the loop.
     */
    public WeakReference<AudioFrameListener> listener;

    public class AudioRecordThread extends Thread {

        /**
         * Volatile, so a requestStop call from another thread is seen by the capture loop on its
         * next pass.
         */
        public volatile boolean running = true;

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] data;
            // One frame object is reused for every read, so a listener that keeps the frame sees
            // its sampleRate, channel and timestamp overwritten by later reads; only data is a
            // fresh array each time.
            TRROAudioFrame audioFrame = new TRROAudioFrame();
            while (running) {
                // 320 bytes = 10 ms of 16 kHz mono 16-bit PCM
                data = new byte[320];
                // A negative result is an error code; that read is skipped and the loop tries
                // again.
                if (audioRecord.read(data, 0, data.length) >= 0) {
                    audioFrame.sampleRate = sampleRate;
                    // Mono maps to 1 channel; any other config is reported as 2.
                    audioFrame.channel = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                    audioFrame.timestamp = System.currentTimeMillis();
                    audioFrame.data = data;
                    AudioFrameListener lsn = listener.get();
                    if (lsn != null) lsn.onAudioFrame(audioFrame);
                }
            }

            // The recorder is stopped on the capture thread once the loop exits; an
            // IllegalStateException from a recorder that is not recording is ignored.
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void requestStop() {
            this.running = false;
        }
    }

    public AudioEngine(AudioFrameListener listener) {
        this.listener = new WeakReference<>(listener);
        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        sampleRate = 16000;
    }

    public void enterCommunicationMode(Context context, AudioRoute route) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @SuppressLint("MissingPermission")
    public boolean startLocalAudio() {
        Logger.info("AudioEngine", "startLocalAudio");
        // Calling start twice is harmless: a running capture thread means success is returned at
        // once.
        if (recordThread != null && recordThread.isRunning()) {
            return true;
        }
        if (audioRecord == null) {
            final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException ex) {
            return false;
        }
        // A start that threw nothing but did not begin recording is caught here, and no thread is
        // launched.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }

        recordThread = new AudioRecordThread();
        recordThread.start();

        return true;
    }

    public void stopLocalAudio() {
        Logger.info("AudioEngine", "stopLocalAudio");
        if (recordThread != null) {
            recordThread.requestStop();
            // After 2000 ms without the thread ending, only an error is logged and the recorder is
            // still released.
            boolean done = ThreadWaiter.waitForThread(recordThread, 2000L);
            if (!done) Logger.error("AudioEngine", "Join of AudioRecordJavaThread timed out");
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


}
