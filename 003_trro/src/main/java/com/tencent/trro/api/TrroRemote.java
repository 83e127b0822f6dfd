package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.k;

import java.util.List;

/**
 * Callers reach an implementation only through getInstance, since this class is abstract and holds
 * no state of its own.
 */
public abstract class TrroRemote {
    /**
     * Every call forwards to k, so whether repeated calls return the same object is decided there.
     */
    public static TrroRemote getInstance() {
        return k.getInstance();
    }

    /**
     * Returns a fixed literal without touching any instance, so it works before initWithOptions or
     * initWithJson and after destroy.
     */
    public static String getSDKVersion() {
        return "2.5.5.141";
    }

    public abstract int initWithOptions(Context context, TrroOptions trroOptions);

    public abstract int initWithJson(Context context, String json);

    public abstract void destroy();

    public abstract void setListener(TrroRemoteListener trroRemoteListener);

    public abstract GateWayList getGwList();

    public abstract GwInfo getGwInfo(String gatewayId);

    public abstract void connect(String deviceId, TrroConnectParam trroConnectParam);

    public abstract void connect(String deviceId, List<TrroConnectParam> connectParams);

    public abstract int disconnect(int connectId);

    public abstract int disconnectAll();

    public abstract int requestPermission(String deviceId, int permission);

    public abstract int sendControlData(String deviceId, byte[] data, int length);

    public abstract int externalAudioData(String deviceId, byte[] data, int length, int sampleRate);

    public abstract int audioMute(String deviceId, boolean mute);

    public abstract int setSessionPermissionToken(String deviceId, String token);

    public abstract void setPreferredCodecName(String codecName);

    public abstract void localAudioMute(boolean mute);

    public abstract void startRecord(int streamId, String path, boolean recordAudio);

    public abstract String stopRecord(int streamId);

    public abstract String createSnapShot(int streamId, String path);

    public abstract void switchDecoder(boolean useHardwareDecoder);

    public abstract int fieldDeviceEncodeConfig(String deviceId, int streamId, String config);

    public abstract int diagRequest(String request);

    public abstract void callExperimentApi(ExperimentOptions experimentOptions);
}
