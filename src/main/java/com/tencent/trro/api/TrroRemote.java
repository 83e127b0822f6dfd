package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.RemoteImpl;

import java.util.List;

/**
 * Abstract entry point of the remote-control SDK. Most int results are meant to be compared with
 * TrroErrorCode.getValue() rather than read as counts.
 */
public abstract class TrroRemote {

    /**
     * Hands back whatever RemoteImpl.getInstance() returns, so callers of this api package never
     * name the implementation class.
     */
    public static TrroRemote getInstance() {
        return RemoteImpl.getInstance();
    }

    /**
     * 获取 SDK 版本号
     */
    public static String getSDKVersion() {
        // Fixed literal, not queried from the loaded native library, so it must be edited by hand
        // whenever the library changes.
        return "2.5.5.141";
    }

    /**
     * 初始化 trro SDK
     *
     * @param context 上下文
     * @param options SDK 初始化参数
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int initWithOptions(Context context, TrroOptions options);

    /**
     * 初始化 trro SDK
     *
     * @param context 上下文
     * @param options SDK 初始化 options 对应的 json 字符串
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int initWithJson(Context context, String options);

    /**
     * 获取网关列表数据
     *
     * @return 网关列表
     */
    public abstract GateWayList getGwList();

    /**
     * 获取指定网关信息
     *
     * @param uid 网关 uid
     * @return 指定网关信息
     */
    public abstract GwInfo getGwInfo(String uid);

    /**
     * 请求连接远控
     * 远控连接结果将通过 {@link TrroRemoteListener} 中的 {@link TrroRemoteListener#onState} 回调
     *
     * @param uid     设备 uid
     * @param param   远控能力参数
     */
    public abstract void connect(String uid, TrroConnectParam param);

    /**
     * 请求连接远控
     * 远控连接结果将通过 {@link TrroRemoteListener} 中的 {@link TrroRemoteListener#onState} 回调
     *
     * @param uid     uid
     * @param params  远控能力参数列表
     */
    public abstract void connect(String uid, List<TrroConnectParam> params);

    /**
     * 设置视频解码数据输出方式
     *
     * @param externalMode true:
     *                     视频解码后，不会自动进行解码渲染部分的 render，
     *                     相关数据需要外部监听远控 {@link TrroRemoteListener#onRemoteFrameData} 自行处理
     *                     false:
     *                     SDK 自身会对视频解码后的数据进行渲染
     */
    public abstract void switchDecoder(boolean externalMode);

    /**
     * 断开远控
     *
     * @param sessionId 远控会话 id
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int disconnect(int sessionId);

    /**
     * 断开所有远控
     *
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int disconnectAll();

    /**
     * 发送远控指令数据
     *
     * @param uid      uid
     * @param data     指令数据内容
     * @param cmdType  指令数据类型
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int sendControlData(String uid, byte[] data,
                                        int cmdType);

    /**
     * connect reports its outcome only through onState on this listener, so register it before
     * calling connect or the result is missed.
     */
    public abstract void setListener(TrroRemoteListener listener);

    public abstract void destroy();

    /**
     * 传递采集到的 PCM 音频数据
     *
     * @param uid  uid
     * @param data PCM 音频数据
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int externalAudioData(String uid, byte[] data, int encType, int timeStamp);

    /**
     * 设置静音
     *
     * @param uid  uid
     * @param mute true：静音 false：取消静音
     * @return {@link TrroErrorCode#getValue()}
     */
    public abstract int audioMute(String uid, boolean mute);

    public abstract void callExperimentApi(ExperimentOptions options);

    /**
     * field -> device 移动端编码配置
     *
     * @param uid uid
     * @param bitrate 码率
     * @param resolution 编码分辨率
     * @return int 错误码
     */
    public abstract int fieldDeviceEncodeConfig(String uid, int bitrate, String resolution);

    /**
     * field发起鉴权请求
     *
     * @param uid uid
     * @param permissions 权限数
     * @return int 错误码
     */
    public abstract int requestPermission(String uid, int permissions);

    /**
     * 外部启动录制功能
     */
    public abstract void startRecord(int sessionID, String fileDir, boolean enableSound);

    /**
     * Pairs with startRecord and must be given the same session id that recording was started
     * with.
     */
    public abstract String stopRecord(int sessionID);

    /**
     * 设置会话鉴权 token
     *
     * @param uid uid
     * @param token 颁发的token
     * @return int 错误码
     */
    public abstract int setSessionPermissionToken(String uid, String token);

    /**
     * 诊断接口
     *
     * @param diagnosisContent 业务自定义，框架透传给设备侧
     * @return int 错误码
     */
    public abstract int diagRequest(String diagnosisContent);

    /**
     * field -> device 视频编解码器优先级控制
     *
     * @param decoderPriorityJson json格式
     */
    public abstract void setPreferredCodecName(String decoderPriorityJson);

    /**
     * field -> device 语音接口提供静音开关
     */
    public abstract void localAudioMute(boolean mute);

    /**
     * 屏幕截图
     *
     * @param sessionID 远控会话 id
     * @param imageDir 截图保存路径
     */
    public abstract String createSnapShot(int sessionID, String imageDir);
}
