/*
 * Fans captured audio frames out to per-id EncodeAudioConsumer threads that encode into muxers
 * supplied by the caller. startRecording registers a consumer and muxer under an id and sets
 * recording; dispatchAudioFrame copies each frame into every live consumer's queue; stopRecording
 * stops and joins that consumer and removes the id. Every method is synchronized on the instance,
 * so dispatch never sees the maps part-way through a change.
 */
package com.tencent.trro;

import com.tencent.trro.api.TrroCloudDef.TRROAudioFrame;

import java.util.HashMap;
import java.util.Map;

public class AudioRecorder {
    
    /**
     * Entries leave only through stopRecording, so a consumer thread that has died stays here
     * until its id is stopped.
     */
    public final HashMap<Integer, EncodeAudioConsumer> threads = new HashMap<>();
    public final HashMap<Integer, MediaMuxerWrapper> muxers = new HashMap<>();
    
    /**
     * True while at least one id is registered; recomputed from the map on each stop.
     */
    public boolean recording = false;
    
    public synchronized void dispatchAudioFrame(TRROAudioFrame audioFrame) {
        // Validate audio frame
        if (!recording || audioFrame == null || audioFrame.data == null || audioFrame.data.length == 0) {
            return;
        }
        
        if (threads.isEmpty()) {
            return;
        }
        
        // Dispatch a copy of the audio data to every live consumer
        for (Map.Entry<Integer, EncodeAudioConsumer> entry : threads.entrySet()) {
            // Dead consumers are skipped rather than removed.
            if (entry.getValue() != null && entry.getValue().isAlive()) {
                // Each consumer gets its own copy of the bytes; timestamp is not copied, since the
                // consumer times frames itself.
                TRROAudioFrame frameCopy = new TRROAudioFrame();
                frameCopy.channel = audioFrame.channel;
                frameCopy.sampleRate = audioFrame.sampleRate;
                frameCopy.data = new byte[audioFrame.data.length];
                System.arraycopy(audioFrame.data, 0, frameCopy.data, 0, audioFrame.data.length);
                entry.getValue().enqueueFrame(frameCopy);
            }
        }
    }
    
    public synchronized void startRecording(int id, String filePath, MediaMuxerWrapper muxer) {
        Logger.info("AudioRecorder", "start fd:" + id + " setFilePath: " + filePath);
        EncodeAudioConsumer encodeAudioConsumer = threads.get(id);
        // A live consumer makes this a no-op, while a dead one under the same id is replaced.
        if (encodeAudioConsumer != null && encodeAudioConsumer.isAlive()) {
            Logger.warn("AudioRecorder", "Audio recording for fd " + id + " is already started");
            return;
        }
        
        // The muxer is shared and must be provided by the caller
        if (muxer == null) {
            Logger.error("AudioRecorder", "mMuxer is null for fd " + id + ", shared MediaMuxerUtil must be set before start");
            return;
        }
        
        encodeAudioConsumer = new EncodeAudioConsumer();
        encodeAudioConsumer.setMuxer(muxer);
        encodeAudioConsumer.start();
        threads.put(id, encodeAudioConsumer);
        muxers.put(id, muxer);
        recording = true;
        Logger.info("AudioRecorder", "Audio recording started successfully for fd:" + id);
    }
    
    
    /**
     * Stop audio recording for a specific channel id
     */
    public synchronized void stopRecording(int id) {
        Logger.info("AudioRecorder", "stop audio recording fd:" + id);
        EncodeAudioConsumer encodeAudioConsumer = threads.get(id);
        
        if (encodeAudioConsumer == null) {
            Logger.warn("AudioRecorder", "Audio recording is not started for fd:" + id);
            return;
        }
        
        try {
            // Stop the encoder thread
            encodeAudioConsumer.requestStop();
            try {
                encodeAudioConsumer.interrupt();
                encodeAudioConsumer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the reference is dropped; the muxer may serve other ids and is not stopped
            // here.
            encodeAudioConsumer.setMuxer(null);
        } catch (Exception e) {
            Logger.error("AudioRecorder", "Failed to stop audio recording for fd " + id + ": " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs even if stopping threw, so the id is always unregistered.
            threads.remove(id);
            muxers.remove(id);
            recording = !threads.isEmpty();
        }
        Logger.info("AudioRecorder", "Audio recording stopped successfully for fd:" + id);
    }
    public synchronized boolean isAnyRecording() {
        if (!recording) return false;
        for (Thread t : threads.values()) {
            if (t != null && t.isAlive()) return true;
        }
        return false;
    }

    /**
     * Same key as id in the other methods; true only if its consumer thread is still alive.
     */
    public synchronized boolean isFdRecording(int fd) {
        Thread t = threads.get(fd);
        return t != null && t.isAlive();
    }
}
