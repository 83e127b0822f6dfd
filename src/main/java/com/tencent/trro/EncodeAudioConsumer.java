package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tencent.trro.api.TrroCloudDef.TRROAudioFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes queued PCM frames to AAC on its own thread and writes them as the audio track of a
 * shared muxer.
 */
public class EncodeAudioConsumer extends Thread {
    public MediaCodec encoder;
    public MediaMuxerWrapper muxer;
    public MediaFormat outputFormat; // Encoder format, replaced by the encoder's output format once known
    public boolean stopRequested = false;
    public boolean audioTrackAdded = false; // Whether audio track has been added to muxer
    /**
     * -1 means no frame has been timed yet.
     */
    public long baseTimestamp = -1; // Base timestamp for relative PTS calculation

    // Queue for audio frames to be consumed
    public final LinkedBlockingQueue<TRROAudioFrame> frameQueue = new LinkedBlockingQueue<>(200); // Max 200 frames
    
    /**
     * Never blocks the producer. When 200 frames are queued, the oldest is dropped; at 10 ms per
     * frame that is about 2 s of audio.
     */
    public void enqueueFrame(TRROAudioFrame audioFrame) {
        if (audioFrame == null) return;
        
        // Try to add frame to queue, drop oldest if queue is full
        if (!frameQueue.offer(audioFrame)) {
            // Queue is full, drop oldest frame and add new one
            Logger.warn("EncodeAudioConsumer", "Audio frame queue is full, dropping oldest frame");
            frameQueue.poll();
            frameQueue.offer(audioFrame);
        }
    }
    
    /**
     * Set the shared muxer instance
     * @param muxer muxer shared among consumers
     */
    public void setMuxer(MediaMuxerWrapper muxer) {
        Logger.info("EncodeAudioConsumer", "setTmpuMuxer called with mMuxer: " + (muxer != null));
        this.muxer = muxer;
        
        // Validate that the muxer is set
        Logger.info("EncodeAudioConsumer", "this.mMuxer set to: " + (this.muxer != null));
        if (muxer == null) {
            Logger.error("EncodeAudioConsumer", "ERROR: mMuxer is null after setTmpuMuxer call!");
        }
    }
    
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void run() {
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            
            while (!stopRequested) {
                // Take audio frame from queue (blocking)
                TRROAudioFrame audioFrame;
                try {
                    audioFrame = frameQueue.take();
                } catch (InterruptedException e) {
                    Logger.warn("EncodeAudioConsumer", "EncodeAudioConsumer interrupted while waiting for data");
                    continue;
                }
                
                // Initialize encoder if not done yet
                initAudioCodecIfNeeded(audioFrame);
                if (encoder == null) {
                    continue;
                }
                
                // Skip frames without data (such as the stop marker)
                if (audioFrame.data == null || audioFrame.data.length <= 0) {
                    continue;
                }
                
                // If audio track hasn't been added yet, still feed encoder but don't write to muxer
                long audioPtsUs;
                // Once the track exists, PTS follows the muxer clock. Frames before the muxer
                // starts are dropped so audio never precedes the first video frame.
                if (audioTrackAdded) {
                    // Audio track added, use the time relative to the muxer start
                    long muxerTime = getMuxerTimeUs();
                    if (muxerTime < 0) {
                        Logger.warn("EncodeAudioConsumer", "Drop audio frame before video first frame for AV sync");
                        continue;
                    }
                    audioPtsUs = muxerTime;
                } else {
                    // Audio track not added yet, but feed encoder with relative PTS (starting from 0)
                    // Use first audio frame as base
                    long currentTimestamp = System.nanoTime();
                    if (baseTimestamp == -1) {
                        // First audio frame, use as base
                        baseTimestamp = currentTimestamp;
                        Logger.debug("EncodeAudioConsumer", "First audio frame, setting base timestamp");
                        audioPtsUs = 0; // First frame starts at time 0
                    } else {
                        // Use relative PTS: timestamp difference from first frame
                        long relativeTimeNs = currentTimestamp - baseTimestamp;
                        audioPtsUs = relativeTimeNs / 1000; // Convert nanoseconds to microseconds
                    }
                    Logger.debug("EncodeAudioConsumer", "Audio track not added yet, feeding encoder with relative PTS: " + audioPtsUs);
                }
                
                // Feed audio data to encoder
                int inputBufferIndex = encoder.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        // A frame larger than the input buffer makes put throw, which ends the
                        // thread through the outer catch.
                        inputBuffer.put(audioFrame.data);
                        encoder.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                audioFrame.data.length,
                                audioPtsUs,
                                0
                        );
                    }
                }
                
                // Get encoded audio data from encoder
                int outputBufferIndex;
                // Drains every ready output without waiting. Other negative status codes are
                // passed over.
                while ((outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Logger.info("EncodeAudioConsumer", "Audio output format changed");
                        MediaFormat newFormat = encoder.getOutputFormat();
                        Logger.info("EncodeAudioConsumer", "Audio encoder output format changed: " + newFormat.toString());
                        // Store encoder's output format (may be different from initial format)
                        outputFormat = newFormat;
                        // The track uses the encoder's reported output format, which carries the
                        // AAC codec-specific data the muxer needs.
                        if (!audioTrackAdded && muxer != null) {
                            muxer.addTrack(outputFormat, false);
                            audioTrackAdded = true;
                            Logger.info("EncodeAudioConsumer", "Audio track added to muxer with encoder output format");
                        }
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                        if (outputBuffer != null) {
                            // Add track if not added yet (lazy addition before first frame)
                            if (!audioTrackAdded && muxer != null && outputFormat != null) {
                                muxer.addTrack(outputFormat, false);
                                audioTrackAdded = true;
                                Logger.info("EncodeAudioConsumer", "Audio track lazily added to muxer before first frame");
                            }
                            
                            // Write audio data to muxer (only if track is added)
                            if (audioTrackAdded && muxer != null && muxer.isStarted()) {
                                // PTS was already set when queueing the input buffer
                                muxer.writeSampleData(outputBuffer, bufferInfo, false);
                            } else if (muxer == null) {
                                Logger.error("EncodeAudioConsumer", "mMuxer is null, cannot write audio data - mIsAudioTrackAdded: " + audioTrackAdded);
                            }
                            // If audio track not added yet, encoded data is discarded
                            
                            // Release output buffer
                            encoder.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("EncodeAudioConsumer", "Audio encoding error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The codec is always released, even after an error. Stop failures are caught so that
            // release still runs.
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    Logger.error("EncodeAudioConsumer", "stop audio codec error: " + e.getMessage());
                }
                encoder.release();
                encoder = null;
            }
        }
    }
    
    /**
     * Stop the audio consumer thread
     * Note: The muxer is shared, so we don't stop it here
     */
    public void requestStop() {
        // Set before the wake-up frame is queued so the woken thread sees it and exits. Queued
        // frames are discarded, and the encoder gets no end-of-stream flag.
        stopRequested = true;
        // Reset base timestamp when stopping
        baseTimestamp = -1;
        // Clear queue and add a poison pill to unblock take()
        frameQueue.clear();
        // Add a special frame to unblock the take() operation
        // This is a poison pill that will cause the thread to check stopRequested
        TRROAudioFrame poisonPill = new TRROAudioFrame();
        poisonPill.data = null;
        if (!frameQueue.offer(poisonPill)) {
            // If queue is full, we've already cleared it, so this shouldn't happen
            Logger.warn("EncodeAudioConsumer", "Failed to enqueue EOS audio frame, queue still full");
        }
    }
    
    /**
     * Initialize audio encoder if not done yet
     */
    public final void initAudioCodecIfNeeded(TRROAudioFrame audioFrame) {
        // Built once per thread; later rate or channel changes in frames are ignored.
        if (encoder != null) {
            return;
        }
        
        if (audioFrame == null || audioFrame.data == null) {
            Logger.error("EncodeAudioConsumer", "initAudioCodecIfNeeded: invalid audio frame");
            return;  
        }

        // Zero or negative fields fall back to 48000 Hz and one channel.
        int sampleRate = audioFrame.sampleRate > 0 ? audioFrame.sampleRate : 48000;
        int channelCount = audioFrame.channel > 0 ? audioFrame.channel : 1;
        
        // Create audio format
        // Store the format for later use when adding track
        outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 16000); // 16 kbps
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 1024 bytes is 512 mono 16-bit samples, enough for 320-byte frames.
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
        
        try {
            // Create encoder
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // Configure encoder with the format
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            Logger.info("EncodeAudioConsumer", "Audio codec initialized successfully, sampleRate: " + sampleRate + ", channelCount: " + channelCount);
        } catch (Exception e) {
            Logger.error("EncodeAudioConsumer", "Failed to initialize audio codec: " + e.getMessage());
            e.printStackTrace();
            // A codec that failed to configure or start is not used; the next frame tries again.
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * Get time since the muxer start in microseconds, or -1 if the muxer has not started
     */
    public final long getMuxerTimeUs() {
        if (muxer == null) {
            return -1;
        }
        long muxerStartTime = muxer.getFirstVideoFrameTime();
        // A start time of zero or less is treated as not started.
        if (muxerStartTime <= 0) {
            return -1;
        }
        // Calculate relative time from muxer start
        long currentTime = System.nanoTime();
        // Example: a start 1.5 s ago gives 1,500,000,000 ns / 1000 = 1,500,000 µs.
        long relativeTimeNs = currentTime - muxerStartTime;
        return relativeTimeNs / 1000; // Convert nanoseconds to microseconds
    }
}
