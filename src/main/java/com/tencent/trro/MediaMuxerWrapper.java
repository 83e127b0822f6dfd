/*
 * Writes encoded video and audio samples into an MP4 file through an Android MediaMuxer, holding
 * back samples until the required tracks exist. The constructor creates the muxer. addTrack stores
 * each track index and starts the muxer once a video track exists and either an audio track exists
 * or audio was marked not required. writeSample and writeSampleData send samples to the muxer by
 * track once it has started. stop stops the muxer, releases it and resets the track state. The
 * synchronized methods share the track indices and started flag under the instance lock, and
 * markVideoFirstFrame keeps the earliest positive frame time apart from muxing.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utility class do mux media.
 */
public class MediaMuxerWrapper {
    /**
     * Stays null if the MediaMuxer constructor throws IOException, and addTrack, stop and
     * writeSampleData then return early on their null checks.
     */
    public MediaMuxer muxer;

    /**
     * A value of -1 means no track has been added yet, and stop sets both back to -1.
     */
    public int videoTrack = -1;
    public int audioTrack = -1;
    public boolean started = false;
    /**
     * addTrack reads this when it decides whether to start, so it has to be set before the video
     * track is added.
     */
    public boolean audioRequired = true; // Whether audio is required for muxer
    /**
     * Stays -1 until markVideoFirstFrame receives a positive timestamp.
     */
    public long firstVideoFrameTime = -1; // Time of first video frame

    public MediaMuxerWrapper(String filePath) {
        try {
            Logger.info("MediaMuxerUtil", "Creating MediaMuxer with path: " + filePath);
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Logger.info("MediaMuxerUtil", "MediaMuxer created successfully, mMuxer: " + (muxer != null));
        } catch (IOException e) {
            Logger.error("MediaMuxerUtil", "Failed to create MediaMuxer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setAudioRequired(boolean required) {
        this.audioRequired = required;
    }

    /**
     * Record video first frame time, keeping the earliest positive value
     * @param videoFrameTimeNs Video first frame timestamp (nanoseconds)
     */
    public synchronized void markVideoFirstFrame(long videoFrameTimeNs) {
        Logger.info("MediaMuxerUtil", "markVideoFirstFrame timeNs:" + videoFrameTimeNs);
        // Zero and negative times are ignored, so the -1 marker is only replaced by a real
        // timestamp.
        if (videoFrameTimeNs <= 0) {
            return;
        }

        // Record video first frame time
        if (firstVideoFrameTime <= 0 || videoFrameTimeNs < firstVideoFrameTime) {
            firstVideoFrameTime = videoFrameTimeNs;
        }
    }

    /**
     * Get first video frame time
     * @return Video first frame timestamp, return -1 if not initialized
     */
    public synchronized long getFirstVideoFrameTime() {
        return firstVideoFrameTime;
    }

    public synchronized void addTrack(MediaFormat format, boolean isVideo) {
        Logger.info("MediaMuxerUtil", "addTrack");
        if (muxer == null) {
            Logger.error("MediaMuxerUtil", "addTrack called but mMuxer is null");
            return;
        }
        // MediaMuxer requires tracks to be added before start, and the returned index is what
        // writeSampleData passes to the muxer.
        final int track = muxer.addTrack(format);
        Logger.info("MediaMuxerUtil", String.format("addTrack %s result %d", isVideo ? "video" : "audio", track));
        if (isVideo) {
            videoTrack = track;
            Logger.info("MediaMuxerUtil", "video track added");
        } else {
            audioTrack = track;
            Logger.info("MediaMuxerUtil", "audio track added");
        }

        // For video-only recording, start muxer when video track is ready
        // For recording with audio, wait for both tracks
        if (!started && videoTrack != -1 && (audioTrack != -1 || !audioRequired)) {
            muxer.start();
            started = true;
            if (audioTrack != -1) {
                Logger.info("MediaMuxerUtil", "both video and audio tracks added, muxer started");
            } else {
                Logger.info("MediaMuxerUtil", "video-only recording, muxer started without audio track");
            }
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Takes the instance lock around writeSampleData and swallows its exceptions, such as
     * IllegalStateException from the muxer, so the caller's loop keeps running.
     */
    public synchronized void writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        try {
            writeSampleData(byteBuf, bufferInfo, isVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (muxer == null) {
            return;
        }

        // No track was ever added, so the muxer never started and can only be released.
        if (videoTrack == -1 && audioTrack == -1) {
            Logger.error("MediaMuxerUtil", "muxer is failed to be stopped.");
            muxer.release();
            return;
        }

        Logger.info("MediaMuxerUtil", "muxer is started. now it will be stopped.");
        try {
            // MediaMuxer.stop is valid only after start, so a muxer with tracks that never started
            // is just released.
            if (started) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        muxer.release();
        // Resetting the fields makes isStarted report false after stop.
        videoTrack = -1;
        audioTrack = -1;
        started = false;
    }

    /**
     * Not synchronized itself; writeSample supplies the lock.
     */
    public final void writeSampleData(final ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, final boolean isVideo) {
        if (muxer == null) {
            Logger.error("MediaMuxerUtil", "mMuxer is null - check if MediaMuxerUtil was properly initialized");
            Logger.error("MediaMuxerUtil", "MediaMuxerUtil state - videoTrack: " + videoTrack + ", audioTrack: " + audioTrack + ", isStarted: " + started);
            return;
        }

        if (!started) {
            Logger.warn("MediaMuxerUtil", String.format("muxer not started, drop %s frame", isVideo ? "video" : "audio"));
            return;
        }

        int index = isVideo ? videoTrack : audioTrack;
        if (index == -1) {
            Logger.error("MediaMuxerUtil", String.format("%s track index is -1", isVideo ? "video" : "audio"));
            return;
        }

        // Zero-size buffers, such as a flag-only end of stream, are not written. position and
        // limit narrow the buffer to the valid bytes: offset 16 and size 100 give position 16 and
        // limit 116.
        if (bufferInfo.size > 0) {
            byteBuf.position(bufferInfo.offset);
            byteBuf.limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(index, byteBuf, bufferInfo);
            // presentationTimeUs / 1000 logs the time in milliseconds.
            Logger.debug("MediaMuxerUtil", String.format("sent %s [" + bufferInfo.size + "] with timestamp:[%d] to muxer", isVideo ? "video" : "audio", (bufferInfo.presentationTimeUs / 1000)));
        }

        // End of stream is only logged here, and the muxer keeps running until stop is called.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Log END_OF_STREAM received
            Logger.info("MediaMuxerUtil", "BUFFER_FLAG_END_OF_STREAM received");
        }
    }
}
