package com.tencent.trro.api;

/**
 * Every method is abstract, so an implementation must supply all of them, including ones it
 * ignores. Callbacks identify the source by uid and/or sessionId. Where streamType is given, 0 is
 * the main stream and 1 the sub stream.
 */
public interface TrroRemoteListener {

    /**
     * Carries no uid or sessionId. errCode is a plain int, so its type does not limit it to the
     * TrroErrorCode values.
     */
    void onError(int errCode, String errMsg);

    /**
     * 视频时间戳回调
     *
     * @param uid 设备 id
     * @param streamType 流类型: 0（REMOTE_STREAM_MAIN）主流 1（ REMOTE_STREAM_SUB）子流
     * @param timestamp 时间戳
     */
    void onVideoTimeReport(String uid, int streamType, long timestamp);

    /**
     * 时延相关数据上报，时延单位 ms
     *
     * @param uid uid
     * @param streamType 流类型
     */
    void onAllLatencyCallback(String uid, int streamType, long AudioCaptureLatencyCaptureToEncode, long AudioLatencyEncodeToSend,
                              long AudioLatencyRemoteRecv, int VideoCaptureLatencyCaptureToEncode);

    /**
     * 数据上报回调
     *
     * @param uid  uid
     * @param type 数据类型
     */
    void onReportData(String uid, byte[] data, int type);

    /**
     * 收到视频解码后数据
     *
     * @param uid 设备 id
     * @param buff 解码后实际视频数据
     * @param bufflen 数据大小
     * @param timestamp 时间戳
     */
    void onRemoteFrameData(String uid, int streamType, int encodeType, byte[] buff, int bufflen, int codecId, long timestamp);

    /**
     * 收到远控视频编码数据
     *
     * @param uid 设备 id
     * @param frameId 帧序列号
     * @param nalType I 帧或者关键帧
     * @param buff 视频数据
     * @param bufflen 数据长度
     * @param codecID 编码格式
     * @param keyFrame 是否是关键帧
     * @param timestamp 时间戳
     */
    void onRemoteEncodedFrame(String uid, int streamType, int frameId, byte[] buff, int bufflen, int codecID, boolean keyFrame,
                              int nalType, int zeroByteNum, long timestamp,boolean discardFrame, long pts);

    /**
     * 远控状态回调
     *
     * @param uid 设备 id
     * @param streamType 流类型 0（REMOTE_STREAM_MAIN）主流 1（ REMOTE_STREAM_SUB）子流
     * @param state 状态码
     * @param sessionId 会话 id
     */
    void onState(String uid, int streamType, int state, int sessionId);

    /**
     * 媒体统计信息回调
     *
     * @param streamType 流类型 0（REMOTE_STREAM_MAIN）主流 1（ REMOTE_STREAM_SUB）子流
     * @param sessionId 会话id
     */
    void onMediaState(int streamType, int sessionId, int audio_send_size, int audio_send_rate, long video_send_size,
                      int video_send_rate, long send_loss_rate, long recv_loss_rate, int br_recommend);

    /**
     * 设备侧音视频统计
     *
     * @param uid uid
     * @param streamType 流类型
     * @param mediaType 媒体类型
     * @param videoChlId 逻辑通道
     * @param audioType 媒体类型
     * @param statsParam 统计参数
     * @param statsParamSize 统计参数数目
     */
    void onFieldSideMediaState(String uid, int streamType, int mediaType, int videoChlId, int audioType, int statsParam, int statsParamSize);

    /**
     * Keyed by sessionId alone and delivers one TrroMediaState object, unlike onMediaState, which
     * passes the figures as separate arguments.
     */
    void onAudioMediaStateInfo(int sessionId, TrroMediaState mediaStateInfo);

    /**
     * 设备侧本地鉴权结果通知
     *
     * @param uid uid
     * @param sessionId 会话 id
     * @param errCode 错误码
     */
    void onOperationPermissionState(String uid, int sessionId, String errCode);

    /**
     * 服务器信令错误码回调
     *
     * @param signalCode 信令错误码
     */
    void onSignalState(int signalCode);

    /**
     * 混音数据回调
     *
     * @param chlNum 声道数
     * @param samples 采样数
     * @param bitsPerChlSample 采样位宽
     * @param rawData 原始数据
     */
    void onRemoteMixAudioFrame(byte[] rawData, int chlNum, int samples, int bitsPerChlSample);

    /**
     * 诊断异常回调
     *
     * @param uid uid
     * @param diseaseId 异常
     * @param reason 原因
     */
    void onDiagReport(String uid, int diseaseId, String reason);

    /**
     * 音频状态回调
     *
     * @param uid 设备 id
     * @param mute 静音信息
     * @param audio_status 音频状态
     */
    void onAudioState(String uid, int mute, int audio_status);

    /**
     * 控制通道状态回调
     */
    void onControlState(String uid, int controlType);

    /**
     * log日志回调
     *
     * @param tag 日志标签
     * @param message 日志内容
     * @param level 日志级别
     */
    void onLog(String tag, String message, int level);

}
