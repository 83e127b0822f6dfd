package com.tencent.trro.gateway;

import com.tencent.trro.api.TrroFieldListener;

public interface EventListener extends TrroFieldListener
{
    /**
     * Called with a frame count and that frame's width and height.
     */
    void onEncodeFrameInfo(int frameCount, int width, int height);
}
