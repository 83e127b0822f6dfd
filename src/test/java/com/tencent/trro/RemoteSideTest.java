/*
 * Tests the operator-side API against shadowed native layers: init turning options into engine
 * JSON, the gateway list, connecting through caller surfaces or SDK views, render view layout,
 * hardware decoding, control data, listeners and disconnect. Tests drive the remote through
 * TrroTestBase helpers, often with a field device started in the same process. They assert on
 * shadow statics such as ShadowControlNative and ShadowGatewayNative, on the remoteEvents and
 * fieldEvents call recordings, and on internal state reached through impl(). Main-looper work is
 * flushed with idleMain and asynchronous effects are polled with await.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroErrorCode;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.control.ShadowControlNative;
import com.tencent.trro.gateway.ShadowGatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteSideTest extends TrroTestBase {
    @Test
    public void initSendsOptionsExtendedPropertiesAndStoragePathsToTheEngine() {
        // Extra keys go into the engine JSON next to the built-in ones.
        initRemote(new TrroOptions.Builder().deviceId(OPERATOR).putValue("team", "night").putValue("ids", Arrays.asList(4, 5)).build());
        JsonObject json = JsonParser.parseString(ShadowControlNative.initJson).getAsJsonObject();
        String storage = context.getExternalFilesDir(null).getPath() + "/trro/";
        assertEquals(OPERATOR, json.get("device_id").getAsString());
        assertEquals("night", json.get("team").getAsString());
        // A list value is sent as a string holding its JSON text, e.g. [4, 5] becomes "[4,5]".
        assertEquals("[4,5]", json.get("ids").getAsString());
        // The certificate and output paths both sit in the trro folder under the external files
        // dir.
        assertEquals(storage + "device.pem", json.get("certificate").getAsString());
        assertEquals(storage, json.get("output_path").getAsString());

        // Raw JSON is passed through; its device_id becomes the operator id.
        assertEquals(0, remote.initWithJson(context, "{\"device_id\":\"op-2\"}"));
        assertEquals("op-2", ShadowControlNative.operatorId);

        // Without external storage the cache dir takes its place.
        assertEquals(0, remote.initWithOptions(withoutExternalStorage(), new TrroOptions.Builder().deviceId(OPERATOR).build()));
    }

    @Test
    public void initRejectsNullOptionsAndEmptyJson() {
        assertThrows(IllegalArgumentException.class, () -> remote.initWithOptions(context, null));
        assertThrows(IllegalArgumentException.class, () -> remote.initWithJson(context, ""));
        // Rejected input never reaches the engine, so no init JSON is recorded.
        assertNull(ShadowControlNative.initJson);
    }

    @Test
    public void listsTheStartedDevice() {
        startField(device().build());
        initRemote();
        GwInfo listed = remote.getGwList().getGwList().get(0);
        assertEquals(DEVICE, listed.getDeviceId());
        assertEquals("truck", listed.getDeviceName());
        assertEquals(2, listed.getDeviceStreams());
        assertEquals("truck", remote.getGwInfo(DEVICE).getDeviceName());
        // An unknown id gives null rather than throwing.
        assertNull(remote.getGwInfo("unknown"));
    }

    @Test
    public void connectWithCallerSurfaceOrTextureOpensTheSessionAtOnce() {
        startField(device().build());
        initRemote();
        // A caller surface registers a native window and connects with no main-looper flush.
        connectSurface(1);
        assertNotNull(ShadowControlNative.windows.get(1));
        assertTrue(connected(1));

        // A SurfaceTexture in place of a surface connects the same way.
        List<TrroConnectParam> params = Arrays.asList(param(2).previewTexture(new SurfaceTexture(0)).build());
        remote.connect(DEVICE, params);
        assertNotNull(ShadowControlNative.windows.get(2));
        assertTrue(connected(2));
        // The field side's onState carries its state at index 1.
        assertEquals(ShadowGatewayNative.STATE_CONNECTED, fieldEvents.last("onState")[1]);
    }

    @Test
    public void connectWithSdkViewAddsItsRenderViewAndConnectsOnceItHasASurface() {
        startField(device().build());
        initRemote();
        TXCloudVideoView textureHost = attachedView();
        remote.connect(DEVICE, param(1).videoView(textureHost).build());
        // The SDK view's render view is added on the main thread, so right after connect there is
        // none.
        assertNull(textureHost.getGLSurfaceView());
        idleMain();
        // Even with the render view in place, no session opens until it has a surface.
        assertTrue(remoteEvents.get("onState").isEmpty());
        ((RemoteTextureView) textureHost.getGLSurfaceView()).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        await(() -> connected(1));

        TXCloudVideoView surfaceHost = connectThrough(param(2), false);
        Surface surface = new Surface(new SurfaceTexture(0));
        // A proxy SurfaceHolder whose getSurface returns the new surface, and every other method
        // null, drives surfaceCreated.
        surfaceHost.getSurfaceView().surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null));
        await(() -> connected(2));

        TXCloudVideoView nightHost = connectThrough(param(3).nightVisionEnabled(true), true);
        // With night vision the SDK view renders through GL, so the session opens once the
        // renderer's listener gets a texture.
        nightHost.getGLVideoView().renderer.listener.onTextureCreated(new SurfaceTexture(0));
        await(() -> connected(3));
    }

    /** Connects through a new SDK view, which adds its render view of the chosen kind. */
    TXCloudVideoView connectThrough(TrroConnectParam.Builder param, boolean textureView) {
        TXCloudVideoView host = attachedView();
        host.useTextureView(textureView);
        try {
            remote.connect(DEVICE, param.videoView(host).build());
            // Flushing the main looper lets the host add its render view before it is returned.
            idleMain();
        } finally {
            host.useTextureView(true);
        }
        return host;
    }

    /** Fill mode 1 centres the render view by offsetting it; the next mode lays it out unshifted. */
    static void assertFillModeOneOffsetIsCleared(TXCloudVideoView host, View renderView, int nextMode) {
        host.setFillMode(1);
        // A 640 by 360 aspect in the host's layout gives a positive vertical offset under mode 1.
        host.setAspectRation(640, 360);
        idleMain();
        assertTrue(renderView.getTranslationY() > 0);
        host.setFillMode(nextMode);
        // Forces a layout pass so idleMain applies the next mode.
        renderView.requestLayout();
        idleMain();
        assertEquals(0, renderView.getTranslationY(), 0);
    }

    /**
     * Copies the 3 by 3 matrix into nine floats in row-major order for array comparison.
     */
    static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void renderViewsFollowFillModeRotationMirrorAndSurfaceSizeChanges() {
        // No field is started; connecting still gives each SDK view its render view.
        initRemote();
        TXCloudVideoView view = connectThrough(param(1), true);
        AspectTextureView texture = view.getGLSurfaceView();
        assertFillModeOneOffsetIsCleared(view, texture, 0);

        // With no texture yet there is no size event, so rotation takes the size from the layout.
        view.setViewRotation(1);
        float[] rotated = values(texture.getTransform(null));
        // Recomputing from the layout size gives the same matrix that setViewRotation produced.
        texture.configureTransform(texture.getWidth(), texture.getHeight());
        assertArrayEquals(values(texture.getTransform(null)), rotated, 0);
        // A quarter turn mirrors the view itself; back at 0 the matrix alone mirrors.
        view.setViewMirror(1);
        view.setViewRotation(0);
        // Back at rotation 0, the view's own scale is no longer flipped.
        assertEquals(1, texture.getScaleX(), 0);

        TXCloudVideoView surfaceHost = connectThrough(param(2), false);
        // The surface render view is checked with mode 2 as the next mode.
        assertFillModeOneOffsetIsCleared(surfaceHost, surfaceHost.getSurfaceView(), 2);

        TXCloudVideoView nightHost = connectThrough(param(3).nightVisionEnabled(true), true);
        VideoRenderer renderer = nightHost.getGLVideoView().renderer;
        // A GL surface resized back to a size it had is drawn as it was then.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        // Cloned so the values at this size are kept even if later calls rewrite the array.
        float[] landscape = renderer.mvpMatrix.clone();
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertArrayEquals(landscape, renderer.mvpMatrix, 0);
    }

    @Test
    public void connectFailuresAreReportedOrThrown() {
        initRemote();
        // No field device is running, so the failure comes through onError rather than an
        // exception; only invalid arguments throw.
        connectSurface(1);
        assertEquals(TrroErrorCode.CONNETCT_FAILED.getValue(), remoteEvents.last("onError")[0]);
        assertThrows(IllegalArgumentException.class, () -> remote.connect(null, param(1).build()));
        assertThrows(IllegalArgumentException.class, () -> remote.connect(DEVICE, new ArrayList<>()));
    }

    @Test
    public void keyFrameStartsTheDecoderWhoseSizeIsReportedAndShown() {
        startField(device().build());
        initRemote();
        decodeWithNamedCodec();
        TXCloudVideoView view = connectView(1);

        // A delta frame before any key frame builds no decoder and sets no engine mode, yet still
        // reaches the listener with its bytes at index 3.
        field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0);
        assertTrue(impl().frameDecoders.isEmpty());
        assertNull(ShadowControlNative.externalMode);
        assertArrayEquals(DELTA_FRAME, (byte[]) remoteEvents.last("onRemoteEncodedFrame")[3]);

        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        // The key frame creates a decoder stored under connection 1.
        VideoDecoder decoder = impl().frameDecoders.get(1);
        assertNotNull(decoder);
        // The decoder's size is known only after it reports its output format, so it is awaited.
        await(() -> decoder.width > 0 && decoder.height > 0);
        field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0);
        // Later frames reuse the same decoder.
        assertSame(decoder, impl().frameDecoders.get(1));
        Object[] frame = remoteEvents.last("onRemoteEncodedFrame");
        // Frames after the size is known carry width and height at indices 7 and 8, and the render
        // view's aspect is set from the same values.
        assertEquals(decoder.width, frame[7]);
        assertEquals(decoder.height, frame[8]);
        assertEquals(decoder.width, view.getGLSurfaceView().ratioWidth);
        assertEquals(decoder.height, view.getGLSurfaceView().ratioHeight);
    }

    @Test
    public void preferredCodecNameMakesTheDecoderAndSoftwareDecodingOnlyForwards() {
        startField(device().build());
        initRemote();
        connectSurface(1);
        remote.setPreferredCodecName("c2.test.avc.decoder");
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        // The decoder is created by that codec name, and the name is also passed to the engine.
        assertEquals("c2.test.avc.decoder", impl().frameDecoders.get(1).codec.getName());
        assertEquals("c2.test.avc.decoder", ShadowControlNative.preferredCodecName);

        remote.callExperimentApi(new ExperimentOptions.Builder().enableSoftwareDecoder(true).build());
        connectSurface(2);
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        // With the software decoder on, connection 2 gets no decoder; its frame is only forwarded,
        // with the connection at index 2.
        assertNull(impl().frameDecoders.get(2));
        Object[] forwarded = remoteEvents.last("onRemoteEncodedFrame");
        assertEquals(2, forwarded[2]);
        assertArrayEquals(KEY_FRAME, (byte[]) forwarded[3]);
    }

    @Test
    public void switchDecoderWithoutSdkViewsOnlyPassesHardwareToTheEngine() {
        initRemote();
        // Without SDK views, false changes nothing in the engine, while true is passed on.
        remote.switchDecoder(false);
        assertNull(ShadowControlNative.externalMode);
        remote.switchDecoder(true);
        assertEquals(true, ShadowControlNative.externalMode);
    }

    @Test
    public void switchToSoftwareReleasesDecodersAndRebuildsRenderViews() {
        startField(device().build());
        initRemote();
        decodeWithNamedCodec();
        TXCloudVideoView view = connectView(1);
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        VideoDecoder decoder = impl().frameDecoders.get(1);
        AspectTextureView before = view.getGLSurfaceView();

        remote.switchDecoder(false);
        // Switching to software releases each decoder's codec and empties the map before telling
        // the engine.
        assertNull(decoder.codec);
        assertTrue(impl().frameDecoders.isEmpty());
        assertEquals(false, ShadowControlNative.externalMode);
        idleMain();
        assertNotNull(view.getGLSurfaceView());
        // The render view is rebuilt on the main thread: a new one, added to the same host.
        assertNotSame(before, view.getGLSurfaceView());
        assertSame(view, view.getGLSurfaceView().getParent());
    }

    @Test
    public void controlDataAndRequestsReachTheFieldOrTheEngine() {
        startField(device().build());
        initRemote();
        byte[] data = {1, 2};
        assertEquals(0, remote.sendControlData(DEVICE, data, 3));
        Object[] control = fieldEvents.last("onControlData");
        // The field hears the sender at index 0, the payload at 1 and the third argument at 3.
        assertEquals(OPERATOR, control[0]);
        assertArrayEquals(data, (byte[]) control[1]);
        assertEquals(3, control[3]);
        assertEquals(0, remote.requestPermission(DEVICE, 1));
        assertArrayEquals(new Object[]{OPERATOR, 1}, fieldEvents.last("onOperationPermissionRequest"));
        assertEquals(0, remote.setSessionPermissionToken(DEVICE, "token"));
        assertEquals("token", ShadowControlNative.permissionToken);
        assertEquals(0, remote.fieldDeviceEncodeConfig(DEVICE, 0, "{\"bps\":1000}"));
        assertEquals("{\"bps\":1000}", ShadowControlNative.encodeConfig);
        assertEquals(0, remote.diagRequest("ping"));
        assertEquals("ping", ShadowControlNative.diagnosis);

        connectSurface(1);
        // After audioMute for the device, its audio no longer reaches the remote listener.
        assertEquals(0, remote.audioMute(DEVICE, true));
        field.externalAudioData(new byte[]{1}, 1, 16000);
        assertTrue(remoteEvents.get("onRemoteMixAudioFrame").isEmpty());

        int invalid = TrroErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        // An empty device id, null data or empty data each give the invalid-parameter code without
        // sending, so the field still holds one control event.
        assertEquals(invalid, remote.sendControlData("", data, 3));
        assertEquals(invalid, remote.sendControlData(DEVICE, null, 3));
        assertEquals(invalid, remote.sendControlData(DEVICE, new byte[0], 3));
        assertEquals(1, fieldEvents.get("onControlData").size());
    }

    @Test
    public void listenerHearsFieldDataAndLogsUntilClearedOrDestroyed() {
        startField(device().build());
        initRemote();
        byte[] data = {7};
        field.sendControlData(data, 1);
        // The field's control data arrives at the remote as onReportData, payload at index 1.
        assertArrayEquals(data, (byte[]) remoteEvents.last("onReportData")[1]);

        // Logger output is forwarded to the listener's onLog, message at index 1.
        Logger.info("Test", "one");
        assertEquals("one", remoteEvents.last("onLog")[1]);
        // Clearing the listener stops log forwarding.
        remote.setListener(null);
        Logger.info("Test", "two");
        assertEquals("one", remoteEvents.last("onLog")[1]);

        remote.setListener(remoteEvents.as(com.tencent.trro.api.TrroRemoteListener.class));
        // Destroy also stops forwarding, even with a listener set again.
        remote.destroy();
        Logger.info("Test", "three");
        assertEquals("one", remoteEvents.last("onLog")[1]);
    }

    @Test
    public void disconnectClosesTheSessionAndReleasesWhatItUsed() {
        startField(device().build());
        initRemote(new TrroOptions.Builder().deviceId(OPERATOR).audioEnable(1).build());
        decodeWithNamedCodec();
        TXCloudVideoView view = connectView(1);
        connectSurface(2);
        // audioEnable 1 starts microphone capture once a connection opens.
        assertNotNull(impl().audioEngine.recordThread);
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        VideoDecoder decoder = impl().frameDecoders.get(1);
        // Kept so the test can check the surface is released after disconnect.
        Surface shown = ((RemoteTextureView) view.getGLSurfaceView()).getSurface();

        assertEquals(0, remote.disconnect(1));
        Object[] state = remoteEvents.last("onState");
        // The remote's onState has the state at index 2 and the connection at index 3.
        assertEquals(ShadowGatewayNative.STATE_DISCONNECTED, state[2]);
        assertEquals(1, state[3]);
        // After the main looper runs, the render view is removed, its surface released, the
        // decoder's codec dropped and the audio engine cleared.
        idleMain();
        assertNull(view.getGLSurfaceView());
        assertFalse(shown.isValid());
        assertNull(decoder.codec);
        assertNull(impl().audioEngine);

        // disconnectAll closes the remaining connection 2 and leaves no gateway sessions.
        assertEquals(0, remote.disconnectAll());
        assertEquals(2, remoteEvents.last("onState")[3]);
        assertTrue(ShadowGatewayNative.sessions.isEmpty());
    }
}
