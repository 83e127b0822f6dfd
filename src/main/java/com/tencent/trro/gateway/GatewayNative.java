package com.tencent.trro.gateway;

import android.content.Context;

import java.nio.ByteBuffer;

public class GatewayNative {

    public static native int nativeInitJson(String json, String callback);

    public static native int nativeInitGwJsonWithLicense(
        String json,
        String licenseUrl,
        String licenseKey,
        int appId
    );

    public static native int nativeStart();

    public static native int nativeSendControlData(byte[] data, int size, int control_type);

    public static native void nativeStop();

    public static native int nativeSetListener(Context context, EventListener listener);

    /**
     * Here the byte count comes before the array, whereas nativeSendControlData and
     * nativeSendExternalAudioData take the array first. Keep the argument order in step with the
     * native signatures.
     */
    public static native int nativeSendExternalEncodeVideoData(
        int size, byte[] data, int width, int height, int codec_type);

    public static native int nativeSendExternalVideoData(
        int size, byte[] data, int width, int height, int codec_type);

    public static native int nativeSendExternalVideoDataWithUserTime(
        int size, byte[] data, int width, int height, int codec_type, long utc_sei);

    public static native int nativeSendExternalAudioData(byte[] data, int size, int bit_rate);

    public static native int nativeAudioMute(String userid, boolean want_hear);

    public static native void nativeOnI420FrameAvailable(
        ByteBuffer data_y,
        int width_y,
        ByteBuffer data_u,
        ByteBuffer data_v,
        int width_u,
        int width,
        int height,
        int rotation,
        int timestamp
    );

    static {
        // This runs on first use of the class, and every native method here depends on it. A
        // missing library throws UnsatisfiedLinkError at that point.
        System.loadLibrary("gateway");
    }

    public static native int nativeSetOperationPermission(String userid, int value);

    public static native int nativeTestNetworkQuality(int[] score, int time, int flags);

    public static native void nativeEnableLogPrint(boolean enable);
}
