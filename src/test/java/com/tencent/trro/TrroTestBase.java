package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.control.ShadowControlNative;
import com.tencent.trro.gateway.ShadowGatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A field device and the remote operator, joined through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrroTestBase {
    static final String DEVICE = "dev-1";
    static final String OPERATOR = "op-1";
    /** H.264: SPS, PPS and an IDR slice; then a non-IDR slice. */
    static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 9, 9};
    static final byte[] DELTA_FRAME = {0, 0, 0, 1, 0x41, 7, 7};

    Context context;
    final Recorder fieldEvents = new Recorder();
    final Recorder remoteEvents = new Recorder();
    final TrroRemote remote = TrroRemote.getInstance();
    TrroField field;

    @Before
    public void takeThisTestsApplication() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void leaveRemoteDestroyed() {
        remote.destroy();
        RemoteImpl impl = impl();
        impl.hardwareDecodeEnabled = true;
        impl.nativeDecoderEnabled = false;
        impl.preferredCodecName = null;
        if (field != null) {
            field.stop();
        }
        // Custom shadows named in robolectric.properties are not reset by Robolectric itself.
        ShadowGatewayNative.reset();
        ShadowControlNative.reset();
    }

    RemoteImpl impl() {
        return (RemoteImpl) remote;
    }

    /** Robolectric's AudioRecord then reads samples of the given value. */
    static void feedMicrophone(int value) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) value);
                return size;
            }
        });
    }

    /** The application as it is when external storage is unavailable. */
    Context withoutExternalStorage() {
        return new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
    }

    static TrroOptions.Builder device() {
        return new TrroOptions.Builder().deviceId(DEVICE).deviceName("truck").deviceStreams(2);
    }

    TrroField initField(TrroOptions options) {
        field = TrroField.getInstance();
        assertEquals(0, field.initWithOptions(context, options));
        field.setListener(fieldEvents.as(TrroFieldListener.class));
        return field;
    }

    TrroField startField(TrroOptions options) {
        initField(options);
        assertEquals(0, field.start());
        return field;
    }

    void initRemote(TrroOptions options) {
        assertEquals(0, remote.initWithOptions(context, options));
        remote.setListener(remoteEvents.as(TrroRemoteListener.class));
    }

    void initRemote() {
        initRemote(new TrroOptions.Builder().deviceId(OPERATOR).build());
    }

    static TrroConnectParam.Builder param(int connFd) {
        return new TrroConnectParam.Builder().connFd(connFd).streamId(0);
    }

    void connectSurface(int connFd) {
        remote.connect(DEVICE, param(connFd).surface(new Surface(new SurfaceTexture(0))).build());
    }

    /** A TXCloudVideoView attached to an activity's window, as an app shows it. */
    TXCloudVideoView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TXCloudVideoView view = new TXCloudVideoView(activity);
        activity.setContentView(view);
        return view;
    }

    /** Connects through an SDK view and reports its texture view's surface, as the window system would. */
    TXCloudVideoView connectView(int connFd) {
        TXCloudVideoView view = attachedView();
        remote.connect(DEVICE, param(connFd).videoView(view).build());
        idleMain();
        SurfaceTexture texture = new SurfaceTexture(0);
        RemoteTextureView renderView = (RemoteTextureView) view.getGLSurfaceView();
        renderView.setSurfaceTexture(texture);
        renderView.onSurfaceTextureAvailable(texture, 640, 360);
        await(() -> connected(connFd));
        return view;
    }

    boolean connected(int connFd) {
        return remoteEvents.get("onState").stream().anyMatch(s -> s[3].equals(connFd)
                && s[2].equals(ShadowGatewayNative.STATE_CONNECTED));
    }

    /** Robolectric's codecs have a name only when made by name, and VideoDecoder reads it. */
    void decodeWithNamedCodec() {
        remote.setPreferredCodecName("c2.android.avc.decoder");
    }

    /** Lets the main looper run until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
