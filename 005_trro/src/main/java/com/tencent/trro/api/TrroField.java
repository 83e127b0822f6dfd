package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.h;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public abstract class TrroField {
    public abstract int initWithOptions(Context context, TrroOptions options);
    public abstract int initWithOptions(Context context, TrroOptions options, String licenseKey, int licenseType);
    public abstract int initWithJson(Context context, String json);
    public abstract int initWithJson(Context context, String json, String licenseKey, int licenseType);
    public abstract void setListener(TrroFieldListener listener);
    public abstract int start(TXCloudVideoView videoview);

    public abstract int start();
    public abstract int sendControlData(byte[] controlData, int type);
    public abstract void stop();
    public abstract int audioMute(String userid, boolean wannotHear);
    public abstract int externalVideoData(int codeid, byte[] data, int width, int height, int rotation);
    public abstract int externalVideoDataWithUserTime(int codeid, byte[] data, int width, int height, int rotation, long usertime);
    public abstract int externalEncodeVideoData(int codeid, byte[] data, int width, int height, int rotation);
    public abstract int externalAudioData(byte[] data, int size, int codeid);

    public abstract int setOperationPermission(String userid, int permission);

    public abstract int testNetworkQuality(int[] score, int time, int flags);

    /**
     * Each call constructs a fresh h and nothing here caches it, so two calls give two separate
     * objects. Callers that want one shared instance must keep the first result.
     */
    public static TrroField getInstance() {
        return new h();
    }


    public static String getSDKVersion() {
        // This is a fixed string compiled into this class and does not query the native library,
        // so it can be read before any init call.
        return "2.5.4-local";
    }
}
