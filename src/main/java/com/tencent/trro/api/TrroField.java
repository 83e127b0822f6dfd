package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.FieldImpl;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

/**
 * Trro实时通信的SDK抽象接口
 */
public abstract class TrroField {

    /**
     * 获取TrroField的实例
     */
    public static TrroField getInstance() {
        // Each call constructs a new FieldImpl, so callers must keep the returned object. A
        // later call does not return the same instance or its state.
        return new FieldImpl();
    }

    /**
     * 获取Trro SDK版本
     */
    public static String getSDKVersion() {
        // This is a fixed string that needs no instance, so it is available before initialization.
        return "2.5.5.141";
    }

    /**
     * 初始化
     * 使用 {@link #initWithJson} 指定配置Json
     * {@link #initWithOptions} 使用TrroOptions指定配置
     * @param context 当前的APP Activity
     * @param options 初始化选项
     */
    public abstract int initWithOptions(Context context, TrroOptions options);

    /**
     * 初始化
     * @param context 当前的APP Activity
     * @param options 初始化选项
     * @param localHost domain
     * @param port localport
     */
    public abstract int initWithOptions(Context context, TrroOptions options, String localHost, int port);

    /**
     * 初始化
     * @param context 当前的APP Activity
     * @param options Json参数
     */
    public abstract int initWithJson(Context context, String options);

    /**
     * 初始化
     * @param context 当前的APP Activity
     * @param options Json参数
     * @param localHost domain
     * @param port localport
     */
    public abstract int initWithJson(Context context, String options, String localHost, int port);

    /**
     * 设置回调监听
     * @param callback 回调
     */
    public abstract void setListener(final TrroFieldListener callback);

    /**
     * 开始与对端进行通讯
     * @param view 本地画面预览View
     */
    public abstract int start(final TXCloudVideoView view);

    /**
     * 开始与对端进行通讯
     */
    public abstract int start();


    /**
     * 停止通讯
     */
    public abstract void stop();

    /**
     * 音频是否静音
     * @param userid 用户标识
     * @param state true:禁音 false:全开
     */
    public abstract int audioMute(final String userid, final boolean state);

    /**
     * 外部视频数据输入
     * @param index 摄像头索引
     * @param data 视频数据
     * @param width 宽
     * @param height 高
     * @param format 帧格式
     */
    public abstract int externalVideoData(int index, final byte[] data, int width, int height, int format);

    public abstract int externalVideoDataWithUserTime(int format, byte[] data, int index, int width, int height, long userTimeNS);

    /**
     * 外部编码后的视频数据输入
     * @param index 摄像头索引
     * @param data 视频数据
     * @param width 宽
     * @param height 高
     * @param format 数据格式
     */
    public abstract int externalEncodeVideoData(int index, final byte[] data, int width, int height, int format);

    /**
     * 外部音频数据输入
     * @param data 音频数据
     * @param size 音频帧大小
     * @param channels 通道数
     */
    public abstract int externalAudioData(final byte[] data, int size, int channels);

    /**
     * 发送控制指令
     * @param data 控制指令data
     * @param dataSize data的长度
     */
    public abstract int sendControlData(byte[] data, int dataSize);

    /**
     * 设置操作权限
     * @param sessionId 会话标识
     * @param mask 权限掩码
     */
    public abstract int setOperationPermission(final String sessionId, int mask);

    /**
     * 网络质量测试
     * @param addr 地址
     * @param port 端口
     * @param timeoutMs 超时时间
     */
    public abstract int testNetworkQuality(final int[] addr, int port, int timeoutMs);
}
