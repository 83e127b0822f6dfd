package com.tencent.trro.gateway;

import com.tencent.trro.api.TrroFieldListener;

public interface EventListener extends TrroFieldListener
{
    /**
     * value 1 applies seq to the encoder's frames and 0 resets it.
     */
    void onEncodeFrameInfo(int info, int value, int seq);
}
