/*
 * Gson fills these fields from the device_id, device_name and device_streams JSON keys, and the
 * getters only read them back.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.SerializedName;

/**
 * 网关（外勤端设备）信息，字段与外勤端注册时的 device_id、device_name、device_streams 对应
 */
public class GwInfo {
    @SerializedName("device_id")
    String deviceId;
    @SerializedName("device_name")
    String deviceName;
    /**
     * When device_streams is absent from the JSON, this keeps its default of 0.
     */
    @SerializedName("device_streams")
    int deviceStreams;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceStreams() {
        return deviceStreams;
    }
}
