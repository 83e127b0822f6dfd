package com.tencent.trro;

public interface AudioDataListener {
    /**
     * Callback for raw audio bytes, passed with three integer size fields.
     */
    void onAudioData(byte[] data, int width, int height, int stride);
}
