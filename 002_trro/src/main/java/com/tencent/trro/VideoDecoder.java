package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a MediaCodec that renders decoded frames straight to a Surface. Input is pushed on the
 * caller's thread; output is drained on a separate thread. stopped starts true, so
 * acquireInputBuffer does not poll until startDecoder has run.
 */
public class VideoDecoder {
  public int height;
  public int width;
  public final long[] latencies = new long[30];
  public MediaCodec codec;
  public MediaFormat format;
  public final AtomicBoolean stopped = new AtomicBoolean(true);
  public long inputDequeueStart = 0;
  public Thread outputThread;
  public int frameIndex = 0;
  public int inputBufferIndex = -1;
  public ByteBuffer inputBuffer;

  /**
   * codecType 0 selects AVC, 1 selects HEVC, and any other value selects AV1. A non-empty
   * decoderType picks that codec by name instead. Failures here are only logged, so they surface
   * later when startDecoder throws.
   */
  public VideoDecoder(Surface surface, int codecType, String decoderType) {
    String mimeType;
    if (codecType == 0) {
      mimeType = "video/avc";
    } else if (codecType == 1) {
      mimeType = "video/hevc";
    } else {
      mimeType = "video/av01";
    }

    try {
      Logger.info("VideoDecoder", "mimeType:" + mimeType);

      if (!TextUtils.isEmpty(decoderType)) {
        Logger.info("VideoDecoder", "createByCodecName:" + decoderType);
        this.codec = MediaCodec.createByCodecName(decoderType);
      } else {
        this.codec = MediaCodec.createDecoderByType(mimeType);
      }
      Log.d("VideoDecoder", "choose the decoder " + this.codec.getName());
      // 1280x720 is only the configured starting size. The real size arrives through
      // INFO_OUTPUT_FORMAT_CHANGED into width and height.
      this.format = MediaFormat.createVideoFormat(mimeType, 1280, 720);
      if (this.codec.getName().contains("qti") || this.codec.getName().contains("qcom")) {
        this.format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
      }
      if (!isHuaweiDevice()) {
        this.format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
      }
      this.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

      this.codec.configure(this.format, surface, null, 0);
    } catch (Exception e) {
      Log.e("VideoDecoder", "create the decoder error " + e.getMessage());
    }
  }

  public void pushData(byte[] data, boolean isKeyFrame, long timestamp) {
    if (acquireInputBuffer()) {
      inputBuffer.put(data, 0, data.length);
      // The presentation time is the queueing uptime in microseconds, not the caller's timestamp.
      // The output thread subtracts it from the render uptime. Example: queued at 5000 ms
      // (5,000,000 µs) and rendered at 5035 ms gives a latency of 35.
      queueInputBuffer(SystemClock.uptimeMillis() * 1000);
    } else {
      Log.d("VideoDecoder", "push data fail: " + timestamp);
    }
  }

  public void startDecoder() {
    if (this.codec != null) {
      try {
        if (this.format == null) {
          throw new IllegalStateException("MediaCodec is not configured");
        }
        this.codec.start();
        // stopped is cleared only after start succeeds, so the input and output loops never run
        // against an unstarted codec.
        this.stopped.set(false);
        this.startOutputThread();
      } catch (IllegalStateException e) {
        Log.e("VideoDecoder", "startDecoder failed: " + e.getMessage());
        throw e;
      }
    } else {
      throw new IllegalStateException("startDecoder failed: MediaCodec is null or already stopped");
    }
  }

  public boolean isStopped() {
    return this.stopped.get();
  }

  /**
   * Nulling codec under the lock makes a second call return early. The output thread sees stopped
   * within one 50 ms dequeue timeout, and the join waits for it up to 2 s.
   */
  public void release() {
    MediaCodec tmp;
    synchronized (this) {
      tmp = this.codec;
      this.codec = null;
    }

    if (tmp == null) {
      return;
    }
    this.stopped.set(true);
    if (this.outputThread != null) {
      try {
        this.outputThread.join(2 * 1000);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that join consumed.
        Thread.currentThread().interrupt();
      }
      this.outputThread = null;
    }
    try {
      tmp.stop();
    } catch (IllegalStateException e) {
      Log.e("VideoDecoder", "release stop failed: " + e.getMessage());
    }
    try {
      tmp.release();
    } catch (IllegalStateException e) {
      Log.e("VideoDecoder", "release MediaCodec failed: " + e.getMessage());
    }
  }

  public final void startOutputThread() {
    this.outputThread = new Thread() {
      public void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!stopped.get() && codec != null) {
          int index;
          try {
            index = codec.dequeueOutputBuffer(bufferInfo, 50000L);
            if (index >= 0) {
              long presentationTimeUs = bufferInfo.presentationTimeUs;
              codec.releaseOutputBuffer(index, /* render */ true);
              // Store the frame latency in a ring buffer of the last 30 frames.
              long latency = SystemClock.uptimeMillis() - presentationTimeUs / 1000;
              // Wrapping before the write keeps the slot in 0..29; after the increment, frameIndex
              // can read 30.
              frameIndex = frameIndex % latencies.length;
              latencies[frameIndex] = latency;
              frameIndex++;

              continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              Log.d("VideoDecoder", "------> onOutputFormatChanged");

              // If the size cannot be read, width and height keep their previous values, which
              // start at 0.
              try {
                width = codec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                height = codec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
              } catch (Exception e) {
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    };
    outputThread.setPriority(7);
    outputThread.start();
  }

  /**
   * An input buffer that was obtained but not yet queued is reused. Otherwise this polls in 10 ms
   * steps until a buffer arrives or stopped is set. Returns false when stopped or on
   * IllegalStateException.
   */
  public final boolean acquireInputBuffer() {
    if (this.inputBuffer != null) {
      return true;
    } else {
      this.inputDequeueStart = SystemClock.uptimeMillis();
      try {
        while (this.inputBufferIndex < 0 && !this.stopped.get()) {
          this.inputBufferIndex = this.codec.dequeueInputBuffer(10000 /* 10ms timeout */);
        }

        if (this.inputBufferIndex >= 0) {
          this.inputBuffer = this.codec.getInputBuffer(this.inputBufferIndex);
          if (this.inputBuffer == null) {
            this.inputBufferIndex = -1;
          }
        }

      } catch (IllegalStateException e) {
        e.printStackTrace();
        return false;
      }

      int dequeueTime = (int) (SystemClock.uptimeMillis() - this.inputDequeueStart);
      if (dequeueTime >= 20) {
        Log.d("VideoDecoder", "Dequeue input buffer ran long: " + dequeueTime + " ms");
      }
      return this.inputBuffer != null;
    }
  }

  public final boolean queueInputBuffer(long presentationTimeUs) {
    try {
      // The size is the buffer's position, i.e. the bytes written since getInputBuffer. On failure
      // the slot is dropped, so the next acquire dequeues a fresh one.
      codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), presentationTimeUs, 0);
      this.inputBufferIndex = -1;
      this.inputBuffer = null;
      return true;
    } catch (IllegalStateException e) {
      this.inputBuffer.clear();
      this.inputBufferIndex = -1;
      this.inputBuffer = null;
      return false;
    }
  }

  /**
   * A count outside 1..30 falls back to 30. Slots not yet written add 0 to the sum.
   */
  public long getAverageLatency(int count) {
    if (count > latencies.length || count < 1) {
      count = latencies.length;
    }

    long latency = 0;
    for (int i = 0; i < count; i++) {
      latency += latencies[(frameIndex - i + latencies.length) % latencies.length];
    }
    return latency / count;
  }

  // Low-latency mode is not requested on Huawei/Honor devices.
  public final boolean isHuaweiDevice() {
    String manufacturer = Build.MANUFACTURER.toLowerCase();
    String brand = Build.BRAND.toLowerCase();

    return manufacturer.contains("huawei") || manufacturer.contains("honor") || brand.contains("huawei") ||
           brand.contains("honor");
  }
}
