package com.tencent.trro;

import java.nio.ByteBuffer;

/**
 * TRRO SDK的YUV帧回调
 */
public interface YuvFrameListener {

    /**
     * YUV帧回调
     */
    public void onYuvFrame(ByteBuffer yData, int yStride, ByteBuffer uData, ByteBuffer vData, int uStride, int vStride, int rotation, int pts, int yuvPixelFmt);
}
