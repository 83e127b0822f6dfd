package com.tencent.trro.control;

import com.tencent.trro.api.TrroRemoteListener;

/**
 * Listener type handed to nativeSetListener. It adds the decoder-switch notification to the public
 * callbacks.
 */
public interface TrroEventListener extends TrroRemoteListener {

    /**
     * 解码器切换通知
     *
     * @param externalMode true 外部渲染 false：Native 内部渲染
     */
    void onSwitchDecoder(boolean externalMode);
}
