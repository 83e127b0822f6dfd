package com.tencent.trro.gateway;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Static bindings only; every method here runs inside the native library.
 */
public class GatewayNative {

    static {
        // Runs once when the class is first used. A missing library makes every call here fail
        // with UnsatisfiedLinkError.
        System.loadLibrary("gateway");
    }

    public static native int nativeInitJson(String json, String licensePath);

    public static native int nativeInitGwJsonWithLicense(String gwJson, String gwKey, String offlineLicense, int offlineLicenseLen);

    public static native int nativeStart();

    public static native int nativeSendControlData(byte[] data, int code, int length);

    public static native void nativeStop();

    public static native int nativeSetListener(Context context, EventListener eventListener);

    public static native int nativeSendExternalEncodeVideoData(int frameCount, byte[] data, int size, int width, int height);

    public static native int nativeSendExternalVideoData(int streamId, byte[] data, int width, int height, int rotation);

    public static native int nativeSendExternalAudioData(byte[] data, int channels, int sampleRate);

    public static native int nativeAudioMute(String userId, boolean mute);

    /**
     * Takes I420 input as three separate planes. Y, U and V each come with their own row stride.
     */
    public static native void nativeOnI420FrameAvailable(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u, ByteBuffer src_v,
                                                         int src_stride_u, int src_stride_v, int width, int height, int rotation);

    public static native int nativeSetOperationPermission(String userId, int permission);

    public static native int nativeTestNetworkQuality(int[] typeDestNumber, int testMode, int configIndex);

    public static native void nativeEnableLogPrint(boolean enable);
}
