/*
 * Stand-in for the cloud engine's remote-side library ("control"), which can't be had here. This
 * Robolectric shadow replaces ControlNative's static initializer (no library is loaded) and its
 * native methods, and reaches the one field device held by ShadowGatewayNative in memory,
 * synchronously on the calling thread. Session states are ShadowGatewayNative.STATE_CONNECTED (1)
 * and STATE_DISCONNECTED (2). Settings the engine would act on are kept in the fields below. On a
 * device the engine's own libraries take its place.
 */
package com.tencent.trro.control;

import android.content.Context;
import android.view.Surface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.trro.gateway.ShadowGatewayNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(ControlNative.class)
public class ShadowControlNative {
    public static TrroEventListener listener;
    public static String initJson;
    public static String operatorId;
    /** Whether the remote muted the device's audio. */
    public static boolean deviceMuted;
    public static final Map<Integer, Surface> windows = new HashMap<>();
    public static Boolean externalMode;
    public static String preferredCodecName;
    public static boolean[] experiment;
    public static String encodeConfig;
    public static String permissionToken;
    public static String diagnosis;
    public static boolean logPrint;

    @Resetter
    public static void reset() {
        listener = null;
        initJson = null;
        operatorId = null;
        deviceMuted = false;
        windows.clear();
        externalMode = null;
        preferredCodecName = null;
        experiment = null;
        encodeConfig = null;
        permissionToken = null;
        diagnosis = null;
        logPrint = false;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    public static boolean isOnline(String uid) {
        return ShadowGatewayNative.online && uid != null && uid.equals(ShadowGatewayNative.deviceId);
    }

    @Implementation
    protected static void nativeSetListener(Context context, TrroEventListener eventListener) {
        listener = eventListener;
    }

    @Implementation
    protected static int nativeInitJson(String json, String hardware, String folder) {
        try {
            JsonObject options = JsonParser.parseString(json).getAsJsonObject();
            initJson = json;
            operatorId = options.has("device_id") ? options.get("device_id").getAsString() : null;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static JsonObject deviceJson() {
        JsonObject device = new JsonObject();
        device.addProperty("device_id", ShadowGatewayNative.deviceId);
        device.addProperty("device_name", ShadowGatewayNative.deviceName);
        device.addProperty("device_streams", ShadowGatewayNative.deviceStreams);
        return device;
    }

    @Implementation
    protected static String nativeGetGwList() {
        JsonArray devices = new JsonArray();
        if (ShadowGatewayNative.online) {
            devices.add(deviceJson());
        }
        JsonObject list = new JsonObject();
        list.add("gw_list", devices);
        return list.toString();
    }

    @Implementation
    protected static String nativeGetGwInfo(String uid) {
        return isOnline(uid) ? deviceJson().toString() : null;
    }

    @Implementation
    protected static int nativeConnect(String uid, String connectJson, int n, int[] streamIds, int[] connFds) {
        if (!isOnline(uid)) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            ShadowGatewayNative.sessions.put(connFds[i], streamIds[i]);
            if (listener != null) {
                listener.onState(uid, streamIds[i], ShadowGatewayNative.STATE_CONNECTED, connFds[i]);
            }
            if (ShadowGatewayNative.listener != null) {
                ShadowGatewayNative.listener.onState(connFds[i], ShadowGatewayNative.STATE_CONNECTED);
            }
        }
        return 0;
    }

    @Implementation
    protected static int nativeDisconnect(int[] sessionIds, int n) {
        int[] closing = new int[n];
        System.arraycopy(sessionIds, 0, closing, 0, n);
        ShadowGatewayNative.closeSessions(closing);
        return 0;
    }

    @Implementation
    protected static int nativeDisconnectAll() {
        ShadowGatewayNative.closeSessions(ShadowGatewayNative.openConnFds());
        return 0;
    }

    @Implementation
    protected static int nativeSendControlData(String uid, byte[] data, int length, int type) {
        if (!isOnline(uid)) {
            return -1;
        }
        if (ShadowGatewayNative.listener != null) {
            ShadowGatewayNative.listener.onControlData(operatorId, data, data.length, type);
        }
        return 0;
    }

    @Implementation
    protected static int nativeRequestPermission(String uid, int permission) {
        if (!isOnline(uid)) {
            return -1;
        }
        if (ShadowGatewayNative.listener != null) {
            ShadowGatewayNative.listener.onOperationPermissionRequest(operatorId, permission);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSendExternalAudioData(String uid, byte[] data, int a, int b) {
        if (!isOnline(uid)) {
            return -1;
        }
        if (ShadowGatewayNative.listener != null && !ShadowGatewayNative.mutedUsers.contains(operatorId)) {
            ShadowGatewayNative.listener.onRemoteMixAudioFrame(data, data.length, a, b);
        }
        return 0;
    }

    @Implementation
    protected static int nativeAudioMute(String uid, boolean mute) {
        if (!isOnline(uid)) {
            return -1;
        }
        deviceMuted = mute;
        return 0;
    }

    @Implementation
    protected static int nativeSetWindows(int sessionId, Surface surface, boolean nightVision) {
        windows.put(sessionId, surface);
        return 0;
    }

    @Implementation
    protected static int nativeResetWindows(int sessionId, Surface surface, boolean nightVision) {
        windows.put(sessionId, surface);
        return 0;
    }

    @Implementation
    protected static void nativeSwitchDecoder(boolean mode) {
        externalMode = mode;
    }

    @Implementation
    protected static void nativeSetPreferredCodecName(String codecName) {
        preferredCodecName = codecName;
    }

    @Implementation
    protected static void nativeExperimentApi(boolean a, boolean b, boolean c) {
        experiment = new boolean[]{a, b, c};
    }

    @Implementation
    protected static int nativeFieldDeviceEncodeConfig(String uid, int streamId, String config) {
        if (!isOnline(uid)) {
            return -1;
        }
        encodeConfig = config;
        return 0;
    }

    @Implementation
    protected static int nativeSetSessionPermissionToken(String uid, String token) {
        if (!isOnline(uid)) {
            return -1;
        }
        permissionToken = token;
        return 0;
    }

    @Implementation
    protected static int nativeDiagRequest(String content) {
        diagnosis = content;
        return 0;
    }

    @Implementation
    protected static void nativeEnableLogPrint(boolean enable) {
        logPrint = enable;
    }

    @Implementation
    protected static void nativeDestroy() {
        listener = null;
        operatorId = null;
        deviceMuted = false;
        windows.clear();
    }
}
