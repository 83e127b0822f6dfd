package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.TrroFieldImpl;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

/**
 * Abstract entry point. Obtain the implementation through getInstance rather than a constructor.
 */
public abstract class TrroField {
    /**
     * Static, so the version can be read before any instance is created or initialized.
     */
    public static String getSDKVersion() {
        return "2.5.5.141";
    }

    /**
     * Every call creates a separate object, not a shared one. Keep the returned reference for
     * later calls.
     */
    public static TrroField getInstance() {
        return new TrroFieldImpl();
    }
    /**
     * @param options 初始化参数
     */
    abstract public int initWithOptions(Context context, TrroOptions options);

    /**
     * @param jsonString 连接控制信息
     */
    abstract public int initWithJson(Context context, String jsonString);

    /**
     * @param jsonString 连接控制信息
     */
    abstract public int initWithJson(Context context, String jsonString, String key, int width);

    /**
     * @param options 初始化参数
     */
    abstract public int initWithOptions(Context context, TrroOptions options, String key, int width);

    abstract public void setListener(TrroFieldListener trFieldListener);

    abstract public int start(TXCloudVideoView txCloudVideoView);

    abstract public int start();

    //发送消息
    abstract public int sendControlData(byte[] data, int len);

    //断开流
    abstract public void stop();

    //音频播放控制
    abstract public int audioMute(String thumpip, boolean bMute);

    abstract public int externalVideoData(int format, byte[] data, int index, int width, int height);

    abstract public int externalVideoDataWithUserTime(int format, byte[] data, int index, int width, int height, long userTimeNS);

    abstract public int externalEncodeVideoData(int format, byte[] data, int len, int width, int height);

    abstract public int externalAudioData(byte[] pcm, int lenInBytes, int index);

    abstract public int setOperationPermission(String streamid, int permission);

    abstract public int testNetworkQuality(int[] networkQualityLevels, int timeoutMS, int recommandBitrate);
}
