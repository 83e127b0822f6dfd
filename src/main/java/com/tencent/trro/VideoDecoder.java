/*
 * Decodes compressed video frames onto a Surface with Android MediaCodec and keeps a running
 * record of how long each frame takes to decode. The constructor picks the MIME type from the
 * codec type, creates the decoder by name or by type, and configures it; start then starts the
 * codec and an output thread. pushData, on the caller's thread, fills one input buffer and queues
 * it stamped with the current uptime in microseconds. The output thread renders each decoded
 * buffer and stores the uptime minus that stamp in a 30-slot ring that getAverageLatency reads.
 * Both threads share the stopped flag and the codec field, and release sets stopped, clears codec,
 * joins the output thread, then stops and releases the codec.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.trro.api.TrroOptions;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder {

    private static final String TAG = "VideoDecoder";

    /**
     * Written by the output thread from the decoder's output format when it changes.
     */
    public int width, height;

    // Latency tracking
    public final long[] frameLatencies = new long[30];

    public MediaCodec codec;

    public MediaFormat format;

    /**
     * Starts true and is set false only in start, after codec.start succeeds.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(true);

    public long dequeueStartTime = 0;

    public int latencyIndex = 0;

    /**
     * Together with inputBuffer, holds the one input slot dequeued but not yet queued, and -1
     * means none is held.
     */
    public int inputBufferIndex = -1;

    public ByteBuffer inputBuffer;

    public Thread outputThread;

    public VideoDecoder(Surface surface, int codecType, String codecName) {
        String mimeType;
        // Decide use H264, H265 or AV1.
        if (codecType == TrroOptions.CODEC_H264) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (codecType == TrroOptions.CODEC_H265) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AV1;
        }

        try {
            Logger.info(TAG, "mimeType:" + mimeType);
            // A given codecName takes precedence over the MIME type lookup.
            if (!TextUtils.isEmpty(codecName)) {
                Logger.info(TAG, "createByCodecName:" + codecName);
                codec = MediaCodec.createByCodecName(codecName);
            } else{
                codec = MediaCodec.createDecoderByType(mimeType);
            }
            Logger.debug(TAG, "choose the decoder " + codec.getName());

            // 1280x720 is only the initial size; the real size arrives with the output format
            // change.
            format = MediaFormat.createVideoFormat(mimeType, 1280, 720);

            // Qualcomm: enable picture order output
            if (codec.getName().contains("qti") || codec.getName().contains("qcom")) {
                format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
            }

            // need adjuctment for huawei
            if (!isHuaweiDevice()) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            
            // Request COLOR_FormatYUV420Flexible as the color format
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

            codec.configure(format, surface, null, 0);
        } catch (Exception e) {
            // Failures are only logged; a codec left null makes start throw.
            Logger.error(TAG, "create the decoder error " + e.getMessage());
        }
    }

    public long getAverageLatency(int countNum) {
        // A countNum outside 1 to 30 averages all 30 slots, and unwritten slots still hold 0, so
        // 10 recorded frames averaged this way give their sum / 30.
        if (countNum > frameLatencies.length || countNum < 1) {
            countNum = frameLatencies.length;
        }

        long sum = 0;
        for (int i = 0; i < countNum; i++) {
            // Starts at the newest slot, latencyIndex - 1. Adding the length keeps the index
            // non-negative: latencyIndex 2 and i 5 give (2-1-5+30)%30 = 26.
            sum += frameLatencies[(latencyIndex - 1 - i + frameLatencies.length) % frameLatencies.length];
        }
        // Integer division, so the average is truncated to whole milliseconds.
        return sum / countNum;
    }

    /**
     * Synchronized with the block in release that swaps codec to null.
     */
    public synchronized void pushData(byte[] data, boolean isKeyFrame, long timestamp) {
        if (dequeueInputBuffer()) {
            inputBuffer.put(data, 0, data.length);
            // Stamps the input with uptime in microseconds so the output thread can measure
            // latency on the same clock.
            queueInputBuffer(SystemClock.uptimeMillis() * 1000L);
        } else {
            // No buffer was obtained because the decoder stopped or was in an illegal state, so
            // this frame is dropped.
            Logger.debug(TAG, "push data fail: " + timestamp);
        }
    }

    public void start() {
        if (codec != null) {
            try {
                // A null format means the constructor failed before building the format.
                if (format == null) throw new IllegalStateException("MediaCodec is not configured");
                codec.start();
                // Cleared before the thread starts so the thread's loop condition holds from the
                // start.
                stopped.set(false);
                startOutputThread();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "startDecoder failed: " + e.getMessage());
                // Rethrown so the caller sees that start failed.
                throw e;
            }
        } else {
            throw new IllegalStateException("startDecoder failed: MediaCodec is null or already stopped");
        }
    }

    public boolean isStopped() {
        return stopped.get();
    }

    /**
     * Swapping codec to null under the lock means only one caller releases it. It also ends the
     * output loop's codec != null check. stopped is set first, so a pushData polling for an input
     * buffer leaves its loop and lets the swap wait for it.
     */
    public void release() {
        MediaCodec codecToRelease = null;
        stopped.set(true);
        synchronized (this) {
            codecToRelease = codec;
            codec = null;
        }
        if (codecToRelease == null) return;

        // Wait for output thread to exit first
        if (outputThread != null) {
            try {
                // The join is bounded, and the loop normally exits within one 50 ms dequeue after
                // stopped is set.
                outputThread.join(2000); // Wait 2 seconds max
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            outputThread = null;
        }

        // Stop and release codec
        try {
            // stop and release are guarded separately, so a failing stop still lets release run.
            codecToRelease.stop();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "release stop failed: " + e.getMessage());
        }
        try {
            codecToRelease.release();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "release MediaCodec failed: " + e.getMessage());
        }
    }

    public final void startOutputThread() {
        outputThread = new Thread() {
            @Override
            public void run() {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!stopped.get() && codec != null) {
                    int result = -1;
                    try {
                        // A 50 000 µs (50 ms) timeout keeps the loop checking stopped regularly.
                        result = codec.dequeueOutputBuffer(info, 50 * 1000);
                        switch (result) {
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                continue;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Logger.debug(TAG,"------> onOutputFormatChanged");
                                try {
                                    // If reading the size fails, the previous width and height are
                                    // kept.
                                    width = codec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                                    height = codec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
                                } catch (Exception e) {
                                } 
                                continue;
                            default:
                                if (result >= 0) {
                                    final long timestamp = info.presentationTimeUs;
                                    // Passing true renders the buffer to the configured Surface.
                                    codec.releaseOutputBuffer(result, true);
                                    // Record latency
                                    long latency = SystemClock.uptimeMillis() - timestamp / 1000;
                                    // Wraps before writing, so after a write latencyIndex lies
                                    // between 1 and 30, which the modulo in getAverageLatency
                                    // accepts.
                                    latencyIndex = latencyIndex % frameLatencies.length;
                                    frameLatencies[latencyIndex] = latency;
                                    latencyIndex += 1;
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Exceptions, such as the codec being released mid-call, are printed, and
                        // the loop rechecks stopped and codec.
                        e.printStackTrace();
                    }

                }
            }
        };
        // Output draining runs at a priority above normal.
        outputThread.setPriority(Thread.NORM_PRIORITY + 2);
        outputThread.start();
    }

    public final boolean dequeueInputBuffer() {
        // Reuses a buffer that was dequeued but not yet queued.
        if (inputBuffer != null) {
            return true;
        }

        dequeueStartTime = SystemClock.uptimeMillis();
        try {
            while (inputBufferIndex < 0 && !stopped.get()) {
                // Polls with a 10 ms timeout until a slot arrives or stopped is set.
                inputBufferIndex = codec.dequeueInputBuffer(10000);
            }
            if (inputBufferIndex >= 0) {
                inputBuffer = codec.getInputBuffer(inputBufferIndex);
                if (inputBuffer == null) {
                    // A null buffer resets the index so the next call tries to dequeue again.
                    inputBufferIndex = -1;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        int dequeueDuration = (int) (SystemClock.uptimeMillis() - dequeueStartTime);
        // Dequeues taking 20 ms or longer are logged.
        if (dequeueDuration >= 20) {
            Logger.debug(TAG, "Dequeue input buffer ran long: " + dequeueDuration + " ms");
        }
        return inputBuffer != null;
    }

    public final boolean queueInputBuffer(long presentationTimeUs) {
        try {
            // The length is the buffer position after put, with offset 0, and flags 0 marks no
            // frame as a key frame.
            codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), presentationTimeUs, 0);
            // Clearing the pair makes the next pushData dequeue a fresh slot.
            inputBufferIndex = -1;
            inputBuffer = null;
        } catch (IllegalStateException e) {
            if (inputBuffer != null) {
                // On failure the slot's contents are dropped and the pair cleared, so the next
                // call starts over.
                inputBuffer.clear();
            }
            inputBufferIndex = -1;
            inputBuffer = null;
            return false;
        }
        return true;
    }

    /**
     * Detect if current device is Huawei/Honor
     * @return true if Huawei/Honor device
     */
    public final boolean isHuaweiDevice() {
        // Lowercasing makes the match case-insensitive, and either the manufacturer or the brand
        // containing one of the two substrings counts.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        return manufacturer.contains("huawei") ||
                manufacturer.contains("honor") ||
                brand.contains("huawei") ||
                brand.contains("honor");
    }
}
