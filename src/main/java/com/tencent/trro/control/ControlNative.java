package com.tencent.trro.control;

import android.content.Context;
import android.view.Surface;

/**
 * Static JNI bindings: the package, class and method names and signatures must match the native
 * symbols, so renaming any of them breaks linking.
 */
public class ControlNative {
    static {
        // Runs once, when the class is first used. If the "control" library cannot be loaded,
        // class initialization fails and every native method here becomes unusable.
        System.loadLibrary("control");
    }

    /* Controller 生命周期处理 */

    /**
     * 初始化 trro controller
     *
     * @param options     SDK 初始化参数 options 对应的 json 字符串
     * @param hardware    设备硬件名
     * @param storagePath 证书与输出文件所在目录
     * @return 错误码
     */
    public static native int nativeInitJson(String options, String hardware, String storagePath);

    /**
     * 获取网关列表
     *
     * @return 网关列表 json 字符串
     */
    public static native String nativeGetGwList();

    /**
     * @param uid 指定网关 uid
     * @return 指定网关信息 json 字符串
     */
    public static native String nativeGetGwInfo(String uid);


    /**
     * 连接远程设备
     * 远控连接结果将通过 {@link TrroEventListener} 中的 {@link TrroEventListener#onState} 回调
     *
     * @param uid         用户 id
     * @param connectJson 设备连接参数 json 字符串
     * @param count       连接数
     * @param streamIds   各连接的流 id
     * @param sessionIds  各连接的 sessionId
     * @return 小于 0 失败，等于 0 成功
     */
    public static native int nativeConnect(String uid, String connectJson, int count, int[] streamIds, int[] sessionIds);

    /**
     * 断开所有连接
     */
    public static native int nativeDisconnectAll();

    /**
     * 断开远控
     *
     * @param sessionId 远控会话 id
     */
    public static native int nativeDisconnect(int[] sessionId, int num);

    /**
     * 设置远控渲染的界面
     *
     * @param sessionId 远控会话 id
     * @param surface   渲染 surface
     * @return 错误码
     */
    public static native int nativeSetWindows(int sessionId, Surface surface, boolean nightVision);

    /**
     * 重新设置远控渲染的界面
     *
     * @param sessionId 远控会话 id
     * @param surface   渲染 surface
     * @return 错误码
     */
    public static native int nativeResetWindows(int sessionId, Surface surface, boolean nightVision);

    /**
     * 注册远控状态回调
     *
     * @param context  上下文
     * @param listener 回调
     */
    public static native void nativeSetListener(Context context, TrroEventListener listener);

    /**
     * 向远程设备发送控制指令
     *
     * @param uid      用户 id
     * @param controlData  指令数据内容
     * @param dataSize 指令数据长度
     * @param cmdType  指令数据类型
     */
    public static native int nativeSendControlData(String uid, byte[] controlData, int dataSize, int cmdType);

    /**
     * 销毁 trro controller
     */
    public static native void nativeDestroy();

    /**
     * true means decoded frames are not rendered by the SDK and reach onRemoteFrameData instead.
     * false means the SDK renders them itself.
     */
    public static native void nativeSwitchDecoder(boolean externalMode);

    public static native int nativeAudioMute(String uid, boolean mute);

    public static native int nativeSendExternalAudioData(String uid, byte[] data, int encType, int timeStamp);

    public static native void nativeSetPreferredCodecName(String codecName);

    public static native int nativeRequestPermission(String uid, int permissions);

    /**
     * Takes three flat booleans, while the public API takes an ExperimentOptions object.
     */
    public static native void nativeExperimentApi(boolean enableSoftDecode, boolean enableFitWindow, boolean ignoreCertificateValid);

    public static native int nativeFieldDeviceEncodeConfig(String uid, int bitrate, String resolution);

    public static native int nativeSetSessionPermissionToken(String uid, String token);

    public static native int nativeDiagRequest(String diagnosisContent);

    public static native void nativeEnableLogPrint(boolean trro_enable);
}
