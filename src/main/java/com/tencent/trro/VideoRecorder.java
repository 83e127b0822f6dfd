/*
 * Keeps an encode thread, a muxer and an output path per session id in three maps, and
 * startRecording fills all three. Frames fed for an id go to that id's thread. stopRecording ends
 * the thread, stops the muxer and hands back the path.
 */
package com.tencent.trro;

import java.util.HashMap;

public class VideoRecorder {
  public final HashMap<Integer, VideoEncodeThread> recorders = new HashMap<>();
  public final HashMap<Integer, MediaMuxerWrapper> muxers = new HashMap<>();
  public final HashMap<Integer, String> filePaths = new HashMap<>();

  /**
   * Frames for an id with no recorder are dropped, and an exception from enqueue is printed, not
   * thrown.
   */
  public void feedFrame(int sessionId, VideoEncodeThread.VideoFrame videoFrame) {
    VideoEncodeThread recorder = this.recorders.get(sessionId);
    if (recorder != null) {
      try {
        recorder.enqueue(videoFrame);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Entries stay in the maps after stopRecording, so this checks whether the thread is alive; once
   * the join there returns, it is false.
   */
  public boolean isRecording(int sessionId) {
    return this.recorders.get(sessionId) != null && this.recorders.get(sessionId).isAlive();
  }

  /**
   * All three entries are put before the thread starts, and they replace any entries already held
   * for the same id.
   */
  public void startRecording(int sessionId, String filePath, MediaMuxerWrapper muxer) {
    Logger.info("VideoRecorder", "start fd:" + sessionId + " setFilePath" + filePath);
    this.filePaths.put(sessionId, filePath);
    VideoEncodeThread recorder = new VideoEncodeThread();
    this.recorders.put(sessionId, recorder);
    this.muxers.put(sessionId, muxer);
    Logger.info("VideoRecorder", "setTmpuMuxer");
    recorder.setMuxer(muxer);
    recorder.start();
  }

  public String stopRecording(int sessionId) {
    Logger.info("VideoRecorder", "stop");
    VideoEncodeThread recorder = this.recorders.get(sessionId);
    MediaMuxerWrapper muxer = this.muxers.get(sessionId);
    if (recorder != null && muxer != null) {
      // The encoder gets end of stream and writes what it still holds before the muxer is
      // stopped. join has no timeout. Returns "" when either the recorder or the muxer is missing.
      recorder.signalEndOfStream();

      try {
        recorder.interrupt();
        recorder.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      muxer.stop();

      return this.filePaths.get(sessionId);
    } else {
      return "";
    }
  }
}
