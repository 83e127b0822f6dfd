package com.tencent.trro;

import java.nio.ByteBuffer;

/**
 * TRRO SDK的YUV帧回调
 */
public interface YuvFrameListener {

    /**
     * YUV帧回调
     */
    public void onYuvFrame(ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, ByteBuffer vBuffer, int uvRowStride, int uvPixelStride, int width, int height, int rotation);
}
