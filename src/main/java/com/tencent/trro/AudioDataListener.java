package com.tencent.trro;

public interface AudioDataListener {
    /**
     * Callback for each encoded video frame, with its size and the seq set by applyEncodeInfo.
     */
    void onEncodedFrame(byte[] data, int width, int height, int seq);
}
