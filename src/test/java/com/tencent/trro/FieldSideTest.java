/*
 * Runs the field side of the SDK under Robolectric, with GatewayNative replaced by
 * ShadowGatewayNative, which exposes the last init JSON and the registered engine listener. Tests
 * build a device through helpers inherited from TrroTestBase, often start it and initialise a
 * remote, then drive the field API or call the captured listener directly. They check what the
 * field and remote listeners recorded in fieldEvents and remoteEvents. Several tests read
 * FieldImpl internals (capture, encoder, audioRouter, audioReceiver), and they use idleMain and
 * await to let posted and background work finish.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.util.Size;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.trro.api.TrroErrorCode;
import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.gateway.ShadowGatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;
import com.tencent.trro.util.TXLogger;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldSideTest extends TrroTestBase {
    /**
     * Only the protocol varies between tests. The 1280x720 size matches the first output size that
     * addBackCamera advertises.
     */
    static TrroOptions.StreamsConfig stream(String protocol) {
        return new TrroOptions.StreamsConfig.Builder().protocol(protocol).camera(TrroOptions.CAMERA_TYPE_BACK)
                .width(1280).height(720).build();
    }

    @Test
    public void initSendsOptionsExtendedPropertiesAndStoragePathsToTheEngine() {
        initField(device().audioEnable(1).putValue("region", "sh").putValue("retries", 3)
                .putValue("zones", Arrays.asList(1, 2)).build());
        JsonObject json = JsonParser.parseString(ShadowGatewayNative.initJson).getAsJsonObject();
        // The engine is pointed at the app's external files dir plus /trro/. Both certificate and
        // output_path derive from it, and output_path keeps the trailing slash.
        String storage = context.getExternalFilesDir(null).getPath() + "/trro/";
        assertEquals(DEVICE, json.get("device_id").getAsString());
        assertEquals("sh", json.get("region").getAsString());
        assertEquals(3, json.get("retries").getAsInt());
        // getAsString on a two-element JSON array would throw, so this proves the list is written
        // as the text "[1,2]" rather than as an array.
        assertEquals("[1,2]", json.get("zones").getAsString());
        assertEquals(storage + "device.pem", json.get("certificate").getAsString());
        assertEquals(storage, json.get("output_path").getAsString());
        assertEquals(1, json.get("audio_external").getAsInt());

        // Keys missing from the JSON still get defaults: the same certificate path, and
        // audio_external 0 because no audio flag is given.
        TrroField fromJson = TrroField.getInstance();
        assertEquals(0, fromJson.initWithJson(context, "{\"device_id\":\"dev-j\",\"device_name\":\"van\"}"));
        json = JsonParser.parseString(ShadowGatewayNative.initJson).getAsJsonObject();
        assertEquals("dev-j", json.get("device_id").getAsString());
        assertEquals(storage + "device.pem", json.get("certificate").getAsString());
        assertEquals(0, json.get("audio_external").getAsInt());
        fromJson.stop();
    }

    @Test
    public void initRejectsMissingContextOptionsOrJson() {
        TrroField field = TrroField.getInstance();
        int nullObject = TrroErrorCode.NULL_POINT_OBJECT.getValue();
        int invalid = TrroErrorCode.INVALID_INIT_OPTIONS.getValue();
        // A null context or null options yields NULL_POINT_OBJECT, whereas the JSON overload
        // reports a null context or an empty string as INVALID_INIT_OPTIONS.
        assertEquals(nullObject, field.initWithOptions(null, device().build()));
        assertEquals(nullObject, field.initWithOptions(context, null));
        assertNotEquals(TrroErrorCode.INVALID_CONNECT_PARAM.getValue(), nullObject);
        assertEquals(invalid, field.initWithJson(null, "{\"device_id\":\"x\"}"));
        assertEquals(invalid, field.initWithJson(context, ""));
        // None of the rejected calls reaches the engine, so no init JSON is recorded.
        assertNull(ShadowGatewayNative.initJson);
    }

    @Test
    public void licenceKeyIsCheckedAndTheRefusalReturned() {
        field = TrroField.getInstance();
        // Each licensed overload returns a negative result. After that, start also fails and the
        // remote sees no gateway.
        assertTrue(field.initWithOptions(context, device().build(), "key", 1) < 0);
        assertTrue(field.initWithJson(context, "{\"device_id\":\"dev-1\"}", "key", 1) < 0);
        assertTrue(field.start() < 0);
        initRemote();
        assertTrue(remote.getGwList().getGwList().isEmpty());
    }

    @Test
    public void startedDeviceIsListedUntilStopped() {
        startField(device().build());
        initRemote();
        assertEquals(DEVICE, remote.getGwList().getGwList().get(0).getDeviceId());

        field.stop();
        assertTrue(remote.getGwList().getGwList().isEmpty());
        assertTrue(remote.sendControlData(DEVICE, new byte[]{1}, 0) < 0);
        // The log count is taken before the callback so that any new onLog entry would show up as
        // a difference.
        int logs = fieldEvents.get("onLog").size();
        // A control-data callback on the old engine listener, and a fresh log line, both leave the
        // field events unchanged after stop.
        ShadowGatewayNative.listener.onControlData(OPERATOR, new byte[]{1}, 1, 0);
        TXLogger.i("Test", "after stop");
        assertTrue(fieldEvents.get("onControlData").isEmpty());
        assertEquals(logs, fieldEvents.get("onLog").size());
    }

    /**
     * Registers camera "0" with the CameraManager shadow as a back camera with sensor orientation
     * 90 and two PRIVATE output sizes, 1280x720 listed first.
     */
    void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @Test
    public void cameraPreviewOpensTheCameraAndFramesReachTheRemote() {
        addBackCamera();
        initField(device().streamConfigs(new TrroOptions.StreamsConfig[]{stream("outside")}).build());
        initRemote();
        TXCloudVideoView view = new TXCloudVideoView(context);
        assertEquals(0, field.start(view));
        // start returns 0 at once, but the preview view is attached by a posted task, so it stays
        // null until idleMain runs the main looper.
        assertNull(view.getGLSurfaceView());
        idleMain();
        LocalSurfaceView preview = (LocalSurfaceView) view.getGLSurfaceView();
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // No texture is created here on its own, so the test supplies one and fires the
        // availability callback, which lets the capturer open the camera.
        preview.onSurfaceTextureAvailable(texture, 1280, 720);
        CameraCapturer capture = ((FieldImpl) field).capture;
        await(() -> capture.captureSession != null);
        assertEquals("0", capture.cameraId);
        assertEquals(new Size(1280, 720), CameraConfig.previewSize);

        // The remote connects with session id 5, which comes back as frame[2].
        connectSurface(5);
        int width = 4, height = 2;
        ByteBuffer y = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // With width 4 and height 2, Y is 8 bytes and U and V are 2 bytes each, at row stride 2
        // and pixel stride 1. The remote receives them joined as Y, U, V: 12 bytes.
        capture.callbackRef.get().onYuvFrame(y, width, ByteBuffer.wrap(new byte[]{10, 11}), ByteBuffer.wrap(new byte[]{20, 21}),
                2, 1, width, height, 0);
        Object[] frame = remoteEvents.last("onRemoteFrameData");
        assertEquals(5, frame[2]);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21}, (byte[]) frame[3]);
        assertEquals(width, frame[4]);
        assertEquals(height, frame[5]);
    }

    @Test
    public void controlDataReachesTheRemoteAndEmptyDataIsRejected() {
        startField(device().build());
        initRemote();
        byte[] data = {1, 2, 3};
        // Command type 7 reaches the remote unchanged as report[2], with DEVICE as the sender.
        assertEquals(0, field.sendControlData(data, 7));
        Object[] report = remoteEvents.last("onReportData");
        assertEquals(DEVICE, report[0]);
        assertArrayEquals(data, (byte[]) report[1]);
        assertEquals(7, report[2]);

        int invalid = TrroErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        assertEquals(invalid, field.sendControlData(null, 1));
        assertEquals(invalid, field.sendControlData(new byte[0], 1));
        // Both null and empty data return INVALID_CONTORL_DATA_PARAM, and the count stays at 1, so
        // rejected data never reaches the remote.
        assertEquals(1, remoteEvents.get("onReportData").size());
    }

    @Test
    public void listenerHearsTheFieldsLogLines() {
        startField(device().build());
        TXLogger.i("Test", "hello");
        // Lines written through TXLogger are forwarded to the field listener's onLog, with the
        // message as the second argument.
        assertEquals("hello", fieldEvents.last("onLog")[1]);
    }

    @Test
    public void glPreviewStartsTheEncoderAndEncodeFrameInfoSetsOrResetsItsSeq() {
        addBackCamera();
        initField(device().streamConfigs(new TrroOptions.StreamsConfig[]{stream("outenc")}).build());
        VideoEncoderImpl encoder = (VideoEncoderImpl) ((FieldImpl) field).encoder;
        TXCloudVideoView view = new TXCloudVideoView(context);
        assertEquals(0, field.start(view));
        idleMain();
        // Firing the renderer's onTextureCreated callback directly is what starts camera opening
        // on the GL path.
        view.getGLVideoView().renderer.listener.onTextureCreated(new SurfaceTexture(0));
        CameraCapturer capture = ((FieldImpl) field).capture;
        await(() -> capture.captureSession != null);
        // The capture session is made with the encoder started, and it stays started.
        assertNotNull(encoder.codec);

        // Worked trace: a second argument of 1 sets seq to the third (42), 2 leaves it at 42, and
        // 0 resets it to 0 even though the third argument is 7.
        ShadowGatewayNative.listener.onEncodeFrameInfo(0, 1, 42);
        assertEquals(42, encoder.seq);
        ShadowGatewayNative.listener.onEncodeFrameInfo(0, 2, 7);
        assertEquals(42, encoder.seq);
        ShadowGatewayNative.listener.onEncodeFrameInfo(0, 0, 7);
        assertEquals(0, encoder.seq);
    }

    @Test
    public void externalMediaReachesTheRemote() {
        startField(device().build());
        initRemote();
        connectSurface(3);
        byte[] i420 = new byte[6];
        // A 2x2 I420 frame takes 6 bytes: 4 for Y and 1 each for U and V.
        assertEquals(0, field.externalVideoData(0, i420, 2, 2, 0));
        assertEquals(0, field.externalVideoDataWithUserTime(0, i420, 2, 2, 0, 1234L));
        List<Object[]> frames = remoteEvents.get("onRemoteFrameData");
        assertEquals(2, frames.size());
        assertArrayEquals(i420, (byte[]) frames.get(0)[3]);
        // The user time 1234 given to externalVideoDataWithUserTime arrives as element 6 of the
        // second frame.
        assertEquals(1234L, frames.get(1)[6]);

        assertEquals(0, field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0));
        assertEquals(0, field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0));
        List<Object[]> encoded = remoteEvents.get("onRemoteEncodedFrame");
        assertArrayEquals(KEY_FRAME, (byte[]) encoded.get(0)[3]);
        // Element 6 marks key frames: true for KEY_FRAME and false for DELTA_FRAME.
        assertEquals(true, encoded.get(0)[6]);
        assertEquals(false, encoded.get(1)[6]);

        byte[] pcm = {5, 6, 7, 8};
        assertEquals(0, field.externalAudioData(pcm, 1, 16000));
        Object[] audio = remoteEvents.last("onRemoteMixAudioFrame");
        assertArrayEquals(pcm, (byte[]) audio[0]);
        assertEquals(16000, audio[3]);
    }

    @Test
    public void microphoneCaptureStartsWithTheDeviceAndReachesTheRemote() {
        feedMicrophone(3);
        initField(device().audioEnable(1).build());
        initRemote();
        assertEquals(0, field.start(new TXCloudVideoView(context)));
        await(() -> !remoteEvents.get("onRemoteMixAudioFrame").isEmpty());
        Object[] audio = remoteEvents.last("onRemoteMixAudioFrame");
        assertEquals(320, ((byte[]) audio[0]).length);
        // Each delivered buffer is 320 bytes long, and its first byte carries the value 3 given to
        // feedMicrophone.
        assertEquals(3, ((byte[]) audio[0])[0]);
        assertEquals(16000, audio[3]);
        field.stop();
        // stop releases the audio router and leaves the field null.
        assertNull(((FieldImpl) field).audioRouter);
    }

    @Test
    public void remoteAudioIsPlayedUntilThatUserIsMuted() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, bytes, format) -> played.add(bytes);
        // The audio data listener is registered statically, so the finally block removes it to
        // keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            startField(device().build());
            // The remote joins as OPERATOR, the user whose audio the field mutes below.
            initRemote(new TrroOptions.Builder().deviceId(OPERATOR).audioReceive(0).build());
            connectSurface(1);
            byte[] pcm = {4, 4, 4, 4};
            assertEquals(0, remote.externalAudioData(DEVICE, pcm, 1, 16000));
            assertArrayEquals(pcm, (byte[]) fieldEvents.last("onRemoteMixAudioFrame")[0]);
            assertEquals(1, played.size());
            assertArrayEquals(pcm, played.get(0));

            assertEquals(0, field.audioMute(OPERATOR, true));
            remote.externalAudioData(DEVICE, pcm, 1, 16000);
            // After muting OPERATOR, both the listener delivery count and the playback count stay
            // at 1.
            assertEquals(1, fieldEvents.get("onRemoteMixAudioFrame").size());
            assertEquals(1, played.size());

            AudioTrack player = ((FieldImpl) field).audioReceiver.audioTrack;
            field.stop();
            // The AudioTrack reference is taken before stop, because stop releases the player and
            // leaves it in STATE_UNINITIALIZED.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, player.getState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    public void permissionReachesTheRemoteAndNetworkTestAnswers() {
        startField(device().build());
        initRemote();
        connectSurface(4);
        assertEquals(0, field.setOperationPermission(OPERATOR, 1));
        // The remote sees DEVICE, session 4 and the permission value as the string "1".
        assertArrayEquals(new Object[]{DEVICE, 4, "1"}, remoteEvents.last("onOperationPermissionState"));
        assertEquals(0, field.testNetworkQuality(new int[]{0}, 1000, 0));
    }
}
