/*
 * One activity runs both ends of a session in the same process. onCreate builds two 640x360 render
 * views and starts the field side with one as its camera preview. It then sets up the remote side,
 * logs the device list it gets back, and connects to the field device by id, rendering that
 * device's video into the other view. Both listeners append to the shared heard list. RemoteLog
 * answers each state callback by sending a control line, which FieldLog records when it arrives.
 * onDestroy tears the two sides down in a fixed order.
 */
package com.tencent.trro.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How an app uses the library: a field device previews its camera and goes online, and the remote
 * operator lists the devices, connects to it, shows its video and sends it a line of control data.
 * Each side's listener logs what it hears.
 */
public class ExampleActivity extends Activity {
    /**
     * Used both as the field side's own device id and as the target of remote.connect, so the
     * connection is aimed at the device this same activity brings online.
     */
    static final String DEVICE_ID = "example-device";
    static final String OPERATOR_ID = "example-operator";

    /**
     * Public so ExampleLauncher can poll it. A copy-on-write list lets the launcher stream over it
     * while listener callbacks may still be adding lines.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    TrroField field;
    TrroRemote remote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TXCloudVideoView preview = new TXCloudVideoView(this);
        TXCloudVideoView remoteView = new TXCloudVideoView(this);
        // Both views get a fixed 640x360 size, the same width and height as the stream config
        // below.
        layout.addView(preview, new LinearLayout.LayoutParams(640, 360));
        layout.addView(remoteView, new LinearLayout.LayoutParams(640, 360));
        setContentView(layout);

        // A single stream: software encoder, back camera, 640x360. ExampleLauncher registers a
        // back-facing camera with a 640x360 output size so this request can be met.
        TrroOptions.StreamsConfig stream = new TrroOptions.StreamsConfig.Builder()
                .protocol(TrroOptions.PROTOCOL_SOFTWARE_ENCODER).camera(TrroOptions.CAMERA_TYPE_BACK)
                .width(640).height(360).build();
        // Order on the field side: init with the options carrying the device id and stream config,
        // attach the listener, then start with the preview view as the render target.
        field = TrroField.getInstance();
        field.initWithOptions(this, new TrroOptions.Builder().deviceId(DEVICE_ID).deviceName("example truck")
                .streamConfigs(new TrroOptions.StreamsConfig[]{stream}).build());
        field.setListener(new FieldLog());
        field.start(preview);

        remote = TrroRemote.getInstance();
        // The remote side gets only its own id, with no stream config.
        remote.initWithOptions(this, new TrroOptions.Builder().deviceId(OPERATOR_ID).build());
        remote.setListener(new RemoteLog());
        // getGwList returns a holder whose own getGwList yields the devices; each one is logged
        // with its id, name and stream count.
        for (GwInfo device : remote.getGwList().getGwList()) {
            heard.add("remote: device " + device.getDeviceId() + " (" + device.getDeviceName() + ", "
                    + device.getDeviceStreams() + " stream)");
        }
        // connFd 1 and streamId 0 go into the connect parameters, and the received video is
        // rendered into remoteView.
        remote.connect(DEVICE_ID, new TrroConnectParam.Builder().connFd(1).streamId(0).videoView(remoteView).build());
    }

    @Override
    protected void onDestroy() {
        // The remote side is destroyed first, then the field side stopped, before the activity's
        // own teardown runs.
        remote.destroy();
        field.stop();
        super.onDestroy();
    }

    /**
     * Logs only state changes, received control data and errors; every other callback is left
     * empty.
     */
    class FieldLog implements TrroFieldListener {
        @Override public void onState(int session, int state) {
            heard.add("field: session " + session + " state " + state);
        }
        @Override public void onControlData(String userId, byte[] data, int dataSize, int type) {
            // The whole array is decoded as UTF-8. A line containing "control data", such as
            // "field: control data from example-operator: turn left", is what ends
            // ExampleLauncher's polling loop.
            heard.add("field: control data from " + userId + ": " + new String(data, StandardCharsets.UTF_8));
        }
        @Override public void onSignalState(int state) { }
        @Override public void onMediaState(int a, int b, int c, int d, long e, long f, int g) { }
        @Override public void onAudioState(int a, int b, int c, int d, long e, long f, int g) { }
        @Override public void onControlState(int state) { }
        @Override public void onRemoteMixAudioFrame(byte[] data, int a, int b, int c) { }
        @Override public void onRemoteDeviceState(String userId, int type, int resultCode) { }
        @Override public void onAudioConnectState(int state, int status) { }
        @Override public void onOperationPermissionRequest(String userId, int permission) { }
        @Override public void onLatencyReport(int userIdx, int delay) { }
        @Override public void onError(int code, String message) {
            heard.add("field: error " + code + " " + message);
        }
        @Override public void onLog(String tag, String msg, int level) { }
    }

    /**
     * Logs state and errors, and drives the control data that FieldLog waits for.
     */
    class RemoteLog implements TrroRemoteListener {
        @Override public void onState(String uid, int streamType, int state, int sessionId) {
            heard.add("remote: " + uid + " session " + sessionId + " state " + state);
            // Each state callback sends another "turn left" with type 1 to the uid it reported.
            // Several state changes therefore send several lines.
            remote.sendControlData(uid, "turn left".getBytes(StandardCharsets.UTF_8), 1);
        }
        @Override public void onError(int errCode, String errMsg) {
            heard.add("remote: error " + errCode + " " + errMsg);
        }
        @Override public void onVideoTimeReport(String uid, int streamType, long timestamp) { }
        @Override public void onAllLatencyCallback(String uid, int streamType, long a, long b, long c, int d) { }
        @Override public void onReportData(String uid, byte[] data, int type) { }
        @Override public void onRemoteFrameData(String uid, int streamType, int a, byte[] buff, int b, int c, long d) { }
        @Override public void onRemoteEncodedFrame(String uid, int streamType, int frameId, byte[] buff, int bufflen,
                                                   int codecID, boolean keyFrame, int a, int b, long c, boolean d, long e) { }
        @Override public void onMediaState(int a, int b, int c, int d, long e, int f, long g, long h, int i) { }
        @Override public void onFieldSideMediaState(String uid, int a, int b, int c, int d, int e, int f) { }
        @Override public void onAudioMediaStateInfo(int sessionId, TrroMediaState state) { }
        @Override public void onOperationPermissionState(String uid, int sessionId, String errCode) { }
        @Override public void onSignalState(int signalCode) { }
        @Override public void onRemoteMixAudioFrame(byte[] rawData, int a, int b, int c) { }
        @Override public void onDiagReport(String uid, int diseaseId, String reason) { }
        @Override public void onAudioState(String uid, int mute, int audioStatus) { }
        @Override public void onControlState(String uid, int controlType) { }
        @Override public void onLog(String tag, String message, int level) { }
    }
}
