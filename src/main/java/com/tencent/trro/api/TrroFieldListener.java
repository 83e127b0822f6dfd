package com.tencent.trro.api;

/**
 * Trro实时通信SDK中对外回调函数
 */
public interface TrroFieldListener {

    /**
     * SDK内部状态改变的回调
     * @param stateType 状态类型
     * @param stateCode 状态代码
     */
    void onState(int stateType, int stateCode);

    /**
     * SDK内部信令通道的状态变更
     * @param state 信令通道状态
     */
    void onSignalState(int state);

    /**
     * 设备的媒体状态
     */
    void onMediaState(int type, int state, int userIdx, int status, long height, long width, int duration);

    /**
     * 设备的音频状态
     */
    void onAudioState(int type, int state, int userIdx, int status, long height, long width, int duration);

    /**
     * 控制指令状态
     * @param state 状态
     */
    void onControlState(int state);

    /**
     * 接收控制指令
     * @param userId userId
     * @param data 控制指令data
     * @param dataSize data的长度
     * @param length 长度
     */
    void onControlData(String userId, byte[] data, int dataSize, int length);

    /**
     * 混音后的远端音频帧
     *
     * @param data 音频数据
     * @param sampleRate 采样率
     * @param numChannels 声道数
     * @param numSamplesPerChannel 每通道的采样点个数
     */
    void onRemoteMixAudioFrame(byte[] data, int sampleRate, int numChannels, int numSamplesPerChannel);

    /**
     * 远端设备状态回调通知
     * @param userId userId
     * @param type 类型
     * @param resultCode 结果代码
     */
    void onRemoteDeviceState(String userId, int type, int resultCode);

    /**
     * 音频连接状态的回调
     * @param state 状态
     * @param status 连接状态
     */
    void onAudioConnectState(int state, int status);

    /**
     * 请求操作权限的回调
     * @param userId userId
     * @param permission 操作权限类型
     */
    void onOperationPermissionRequest(String userId, int permission);

    /**
     * 反馈网络延时
     * @param userIdx index
     * @param delay 延时
     */
    void onLatencyReport(int userIdx, int delay);

    /**
     * SDK错误回调
     * @param code 错误代码
     * @param message 错误信息
     */
    void onError(int code, String message);

    /**
     * TXLogger forwards every message here, even when console output is off or below its level.
     * The tag carries the "[TRRO]" prefix, and level the level constant from 0 to 5.
     */
    void onLog(String tag, String msg, int level);
}
