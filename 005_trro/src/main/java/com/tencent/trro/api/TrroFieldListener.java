package com.tencent.trro.api;

public interface TrroFieldListener {

    void onError(int result, String svraddr);

    void onControlData(String msg_control, byte[] offset, int msg_control_len, int i);

    void onLatencyReport(int latency, int send_lagency);

    void onState(int state, int code);

    void onSignalState(int state);

    void onMediaState(int type, int width, int height, int fps,long video_bit_rate, long audio_bit_rate, int is_start);

    void onAudioState(int type, int audio_sample_rate, int audio_size, int is_start, long audio_bit_rate, long nframes, int  percentage);

    void onOperationPermissionRequest(String userid, int value);

    void onRemoteMixAudioFrame(byte[] buffer, int data_size, int sample_rate, int channels);

    void onRemoteDeviceState(String userid, int deviceType, int osType);

    void onAudioConnectState(int state, int reason);

    void onControlState(int state);

    /**
     * TXLogger forwards every message here, even when console output is off or below its level.
     * The from argument carries the "[TRRO]" prefix, and test carries the level constant from 0 to
     * 5.
     */
    void onLog(String from, String msg, int test);
}
