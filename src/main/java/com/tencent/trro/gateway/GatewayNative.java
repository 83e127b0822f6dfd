/*
 * Declares the JNI entry points of the native library named "gateway", which the static block
 * loads the first time the class is used. Every member is a static native method, so the class
 * keeps no Java state of its own. Init takes its options as JSON text, plus either a path or
 * licence details and an app id. Events come back into Java through the listener passed to
 * nativeSetListener.
 */
package com.tencent.trro.gateway;

import android.content.Context;

import java.nio.ByteBuffer;

public class GatewayNative {

    public static native int nativeInitJson(String json, String path);

    public static native int nativeInitGwJsonWithLicense(
        String json,
        String licenseUrl,
        String licenseKey,
        int appId
    );

    public static native int nativeStart();

    public static native int nativeSendControlData(byte[] data, int size, int control_type);

    public static native void nativeStop();

    /**
     * The Context is passed together with the listener; callbacks such as onControlData and
     * onEncodeFrameInfo come back through this listener object.
     */
    public static native int nativeSetListener(Context context, EventListener listener);

    public static native int nativeSendExternalEncodeVideoData(
        int frameType, byte[] data, int width, int height, int codec_type);

    public static native int nativeSendExternalVideoData(
        int cameraId, byte[] data, int width, int height, int codec_type);

    public static native int nativeSendExternalVideoDataWithUserTime(
        int cameraId, byte[] data, int width, int height, int codec_type, long utc_sei);

    public static native int nativeSendExternalAudioData(byte[] data, int channelCount, int sampleRate);

    public static native int nativeAudioMute(String userid, boolean mute);

    /**
     * The frame is passed as three separate planes. Y has its own stride, while U and V share one
     * row stride and one pixel stride, the pixel stride being the byte step between neighbouring
     * chroma samples within a row.
     */
    public static native void nativeOnI420FrameAvailable(
        ByteBuffer yBuffer,
        int yStride,
        ByteBuffer uBuffer,
        ByteBuffer vBuffer,
        int uvRowStride,
        int uvPixelStride,
        int width,
        int height,
        int rotation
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
