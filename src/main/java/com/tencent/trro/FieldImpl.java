/*
 * Bridges an Android app to a native gateway library. init builds the camera capturer, an optional
 * encoder, audio playback and audio routing objects from the options, prepares a data directory
 * and certificate file, then serializes the options and any extended properties to JSON for native
 * init. start and stop then drive capture, local audio and native streaming. This instance
 * receives camera YUV frames, encoded frames and audio frames and pushes them to native. Native
 * events return through the inner forwarder, which reads the volatile listener once per callback
 * and passes the event on. init must precede start(view), and stop clears capture, encoder and
 * audio fields, so start(view) after stop needs init again.
 */
package com.tencent.trro;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.trro.api.TrroCloudDef;
import com.tencent.trro.api.TrroErrorCode;
import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.gateway.EventListener;
import com.tencent.trro.gateway.GatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;
import com.tencent.trro.util.TXLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Trro Field管理类，管理Trro Gateway库的启动和停止
 */

public class FieldImpl extends TrroField implements AudioFrameListener, YuvFrameListener, AudioDataListener {
    private static final String TAG = "FieldImpl";

    /**
     * Volatile so native callback threads see changes made by setListener and stop; writes happen
     * under lock together with the logger's listener.
     */
    public volatile TrroFieldListener listener;
    /**
     * Guards only the paired assignment of listener and the logger listener; the forwarder's reads
     * do not take it.
     */
    public final Object lock = new Object();
    public final Gson gson = new Gson();
    /**
     * Made in the constructor and handed to native in init, so native events reach this instance
     * through its owner field.
     */
    public final EventForwarder eventListener;
    public CameraCapturer capture;
    /**
     * Non-null only when the first stream uses the hardware encoder protocol; its presence decides
     * whether onYuvFrame forwards raw frames.
     */
    public VideoEngine encoder;
    /**
     * Set only when audio receive is enabled; the forwarder writes remote mixed PCM into it, and
     * stop releases its track and clears it.
     */
    public AudioPlayer audioReceiver;
    public Handler mainHandler;
    /**
     * Set only when audio is enabled and not external; start(view) starts its local audio and stop
     * stops it.
     */
    public AudioEngine audioRouter;

    public FieldImpl() {
        this.eventListener = new EventForwarder();
    }

    public final int init(Context context, TrroOptions options, String token, int type) {
        // 日志打印到系统
        if (options.isLogEnable() >= 2) {
            GatewayNative.nativeEnableLogPrint(true);
        }
        // The capturer gets this instance as its frame listener, so camera frames arrive in
        // onYuvFrame.
        this.capture = new CameraCapturer(context,this);
        // 发布视频流
        TrroOptions.StreamsConfig[] streams = options.getStreamsConfigs();
        if (streams != null && streams.length > 0) {
            // Only the first stream config is read here; any further entries are left to native
            // through the JSON.
            TrroOptions.StreamsConfig config = streams[0];
            // Only "outenc" creates the SDK encoder; with any other protocol encoder stays null,
            // and onYuvFrame passes raw frames to native instead.
            if (TrroOptions.PROTOCOL_HARDWARE_ENCODER.equals(config.getProtocol())) {
                //SDK内部编码器
                configureEncoder(config);
                //如果设置了编码器，就不需要将原始数据传给底层了
                capture.setEncoder(encoder);
                capture.setViewSize(config.getWidth(), config.getHeight());
                capture.setRotation(config.getRotation());
            }
            // Camera facing is applied whatever the protocol.
            capture.setCameraFacing(config.getCamera());
        }

        // 接收音频
        if (options.isAudioReceive()) {
            this.audioReceiver = new AudioPlayer();
        }

        // 音频输出到扬声器(耳机或者喇叭,内外放)
        if (options.isAudioEnable() && !options.isAudioExternal()) {
            audioRouter = new AudioEngine(this);
            audioRouter.enterCommunicationMode(context, AudioRoute.TXAudioRouteSpeakerphone);
            // Flipping the option before serialization makes the JSON given to native report
            // external audio, and a second init with the same options object skips creating
            // another engine.
            options.setAudioExternal(1);
        }

        // start() posts setPreviewView on this handler, so init must run before start.
        mainHandler = new Handler(context.getMainLooper());

        // A null path means neither storage dir could be used, and init fails before any native
        // call.
        String path = resolveDataDir(context);
        if (path == null) return TrroErrorCode.INIT_FALID.getValue();


        // Certificate and output paths both point at the data dir and are set before serialization
        // so they appear in the JSON.
        options.initCertificate(path);
        options.initOutputPath(path);
        // The copy result is not checked, so init goes on to native init whatever the copy
        // outcome.
        copyAssetFile(context, path, TrroOptions.getCertificateFileName());

        String json = gson.toJson(options);

        //添加一些没有包含再TrroOptions内部的属性
        final Map<String, ?> props = options.getExtendedProperties();
        // Extended properties become top-level keys of the JSON, replacing a same-named field Gson
        // produced. A map value such as {"a":1} takes the last branch and is stored as the string
        // "{\"a\":1}", not a nested object; a null value becomes the string "null".
        if(props != null && !props.isEmpty()){
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            for(String key: props.keySet()){
                Object value = props.get(key);
                if(value instanceof String) {
                    obj.addProperty(key, (String) value);
                }else if(value instanceof Number) {
                    obj.addProperty(key, (Number) value);
                }else if(value instanceof Boolean) {
                    obj.addProperty(key, (Boolean) value);
                }else if(value instanceof Character) {
                    obj.addProperty(key, (Character) value);
                }else{//复杂数据结构
                    obj.addProperty(key, gson.toJson(value));
                }
            }
            json = obj.toString();
        }

        GatewayNative.nativeSetListener(context, eventListener);
        int ret;
        // A null token selects plain JSON init; otherwise the license path gets the token and
        // type. The overloads without a token pass null and -1.
        if(token == null) {
            ret = GatewayNative.nativeInitJson(json, path);
        } else {
            ret = GatewayNative.nativeInitGwJsonWithLicense(json, path, token, type);
        }
        GatewayNative.nativeSetListener(context, eventListener);
        TXLogger.i(TAG, "initJson: " + ret + "," + json);
        TXLogger.i(TAG, "sdk version=%s,android version=%s", getSDKVersion(), Build.VERSION.SDK_INT);
        // The native result is returned unchanged; the only error this method makes itself is
        // INIT_FALID for the data dir.
        return ret;
    }

    /**
     * Example: an external files dir of /x/files gives "/x/files/trro/". The trailing slash makes
     * copyAssetFile's join produce a double slash, which File normalizes.
     */
    public final String resolveDataDir(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        String path = externalDir != null ? externalDir.getPath() + "/trro/" : null;
        // Falls back to a trro dir in the cache dir when external storage is absent or the dir
        // can't be made; returns null when both fail.
        if (path == null || !ensureDir(path)) {
            path = context.getCacheDir().getPath() + "/trro/";
            if (!ensureDir(path)) {
                path = null;
            }
        }
        return path;
    }

    /**
     * mkdir creates only the last level, so the parent (the external files dir or the cache dir)
     * must already exist; an existing path counts as success.
     */
    public final boolean ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) return file.mkdir();
        return true;
    }

    /**
     * 创建编码器
     */
    public final void configureEncoder(TrroOptions.StreamsConfig config) {
        // Copies codec, size, fps, bitrate and rotation from the stream config, with the codec
        // mapped to a MIME type by TrroOptions, and registers this instance as the encoder's
        // listener.
        this.encoder = new VideoEncoderImpl();
        // 取当前配置的编码参数记录
        VideoConfig cfg = new VideoConfig();
        cfg.mimeType = TrroOptions.codec2MimeType(config.getCodec());
        cfg.width = config.getWidth();
        cfg.height = config.getHeight();
        cfg.fps = config.getFps();
        cfg.bps = config.getBps();
        cfg.rotation = config.getRotation();
        this.encoder.setConfig(cfg);
        this.encoder.setListener(this);
    }

    // 将assets目录下的对应文件拷贝到安卓目录下面
    public final boolean copyAssetFile(Context activity, String dstPath, String assetsFileName) {
        try {
            File f = new File(dstPath + "/" + assetsFileName);
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return false;
                }
            } else {
                // Files of 10 bytes or less skip the MD5 check and are always recopied, such as a
                // 0-byte file left by an earlier failed copy; a null MD5 on either side also
                // forces a recopy.
                if (f.length() > 10) {
                    String assets_md5 = Md5Util.md5OfAsset(activity, assetsFileName);
                    String file_md5 = Md5Util.md5OfFile(f);
                    if (assets_md5 != null && file_md5 != null && assets_md5.equals(file_md5)) {
                        TXLogger.d(TAG, "copyAssetFile: MD5 matched, skip copy. file=" + assetsFileName);
                        return true;
                    }
                    TXLogger.i(TAG, "copyAssetFile: MD5 mismatch, need recopy. file=" + assetsFileName);
                }
            }
            // FileOutputStream opens without append, so a recopy truncates the old contents before
            // writing.
            try (InputStream is = activity.getAssets().open(assetsFileName);
                 FileOutputStream fos = new FileOutputStream(f)) {
                // The asset is streamed in 1 KB chunks.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
            }
            TXLogger.i(TAG, "copyAssetFile: copy success. file=" + assetsFileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int initWithOptions(Context context, TrroOptions options) {
        return this.initWithOptions(context, options, null, -1);
    }

    @Override
    public int initWithOptions(Context context, TrroOptions options, String token, int type) {
        // Null arguments give NULL_POINT_OBJECT, a different code from the JSON overload's
        // INVALID_INIT_OPTIONS.
        if (context == null || options == null)
            return TrroErrorCode.NULL_POINT_OBJECT.getValue();
        return init(context, options, token, type);
    }

    @Override
    public int initWithJson(Context context, String json) {
        return initWithJson(context, json, null, -1);
    }

    @Override
    public int initWithJson(Context context, String json, String token, int type) {
        // Null or empty JSON is rejected here; JSON that Gson cannot parse throws out of this
        // method instead of returning a code.
        if (context == null || TextUtils.isEmpty(json))
            return TrroErrorCode.INVALID_INIT_OPTIONS.getValue();
        final TrroOptions options = gson.fromJson(json, TrroOptions.class);
        return init(context, options, token, type);
    }

    @Override
    public void setListener(TrroFieldListener l) {
        // Listener and logger listener change together under lock, so they cannot interleave with
        // stop clearing both.
        synchronized (lock) {
            this.listener = l;
            TXLogger.setListener(l);
        }
    }

    @Override
    public int start(TXCloudVideoView view) {
        // A missing view or surface defers setPreviewView to the main thread; nativeStart below runs
        // without waiting for it.
        if (view == null || view.getSurface() == null) {
            // Surface 尚未就绪时交给主线程处理
            mainHandler.post(() -> capture.setPreviewView(view));
        } else {
            // 如果SurfaceView已创建, 可以直接start
            capture.startCapture();
        }
        // Local audio starts only when init created the audio router.
        if (audioRouter != null) {
            this.audioRouter.startLocalAudio();
        }
        // Only the native start result is returned; capture start and preview setup do not affect
        // it.
        return GatewayNative.nativeStart();
    }

    @Override
    public int start() {
        // Starts native streaming only, with no camera capture or local audio.
        return GatewayNative.nativeStart();
    }

    @Override
    public int sendControlData(byte[] data, int seq) {
        // Null or empty data is rejected before native; the whole array length is sent.
        if (data == null || data.length == 0) {
            return TrroErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        }
        return GatewayNative.nativeSendControlData(data, data.length, seq);
    }

    @Override
    public void stop() {
        // Capture stops before the encoder is released and before nativeStop, so camera frame
        // callbacks end first.
        TXLogger.w(TAG, "stop");
        if (capture != null) {
            capture.stopCapture();
            capture = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder= null;
        }
        if (this.audioRouter != null) {
            this.audioRouter.stopLocalAudio();
            this.audioRouter = null;
        }
        GatewayNative.nativeStop();
        // Released after nativeStop, so no more received audio is written to it.
        if (this.audioReceiver != null && this.audioReceiver.audioTrack != null) {
            this.audioReceiver.audioTrack.release();
        }
        // Cleared even when no track was created, so a later remote audio frame finds no player.
        this.audioReceiver = null;
        // The listener is cleared last, so events native raises during nativeStop can still reach
        // it.
        synchronized (lock) {
            this.listener = null;
            TXLogger.setListener(null);
        }
    }

    @Override
    public int audioMute(String user, boolean mute) {
        return GatewayNative.nativeAudioMute(user, mute);
    }

    @Override
    public int externalVideoData(int cameraId, byte[] i420Bytes, int width, int height, int rotation) {
        // Passed straight to native with no argument checks here, unlike sendControlData.
        return GatewayNative.nativeSendExternalVideoData(cameraId, i420Bytes, width, height, rotation);
    }

    @Override
    public int externalVideoDataWithUserTime(int cameraId, byte[] i420Bytes, int width, int height, int rotation, long userTime) {
        return GatewayNative.nativeSendExternalVideoDataWithUserTime(cameraId, i420Bytes, width, height, rotation, userTime);
    }
    //用来发送已编码的外部数据
    @Override
    public int externalEncodeVideoData(int frameType, byte[] frameData, int width, int height, int rotation){
        return GatewayNative.nativeSendExternalEncodeVideoData(frameType, frameData, width, height, rotation);
    }

    @Override
    public int externalAudioData(byte[] audioData, int channelCount, int sampleRate) {
        return GatewayNative.nativeSendExternalAudioData(audioData, channelCount, sampleRate);
    }

    @Override
    public int setOperationPermission(String user, int permission) {
        return GatewayNative.nativeSetOperationPermission(user, permission);
    }

    @Override
    public int testNetworkQuality(int[] remote_cids, int count, int seq) {
        return GatewayNative.nativeTestNetworkQuality(remote_cids, count, seq);
    }

    @Override
    public void onYuvFrame(ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, ByteBuffer vBuffer, int uvRowStride, int uvPixelStride, int width, int height, int rotation) {
        //如果没有编码器，就直接把原始数据传入underlying
        if (encoder == null) {
            GatewayNative.nativeOnI420FrameAvailable(yBuffer, yStride, uBuffer, vBuffer, uvRowStride, uvPixelStride, width, height, rotation);
        }
    }

    @Override
    public void onEncodedFrame(byte[] data, int width, int height, int seq) {
        // Encoder output is always sent with frame type 0.
        GatewayNative.nativeSendExternalEncodeVideoData(0, data, width, height, seq);
    }

    @Override
    public void onAudioFrame(TrroCloudDef.TRROAudioFrame frame) {
        // The frame's own channel count and sample rate go to native with its data.
        GatewayNative.nativeSendExternalAudioData(frame.data, frame.channel, frame.sampleRate);
    }

    /**
     * Inner forwarder whose owner is the enclosing instance; each callback reads owner.listener
     * once into a local so a concurrent stop cannot null it mid-call.
     */
    public class EventForwarder implements EventListener {

        public final FieldImpl owner;

        public EventForwarder() {
            owner = FieldImpl.this;
        }

        @Override
        public void onError(int error, String errorMsg) {
            // Errors are logged at error level even when no listener is set.
            TXLogger.e(TAG, "onError: " + error + ",errorMsg:" + errorMsg);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onError(error, errorMsg);
            }
        }

        @Override
        public void onControlData(String cid, byte[] data, int size, int seq) {
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onControlData(cid, data, size, seq);
            }
        }

        @Override
        public void onEncodeFrameInfo(int info, int value, int seq) {
            // Read once, as stop may clear it on another thread.
            final VideoEngine encoder = owner.encoder;
            if (encoder != null) {
                // A value of 1 applies the sequence number and 0 resets encode info; other values
                // do nothing.
                if (value == 1) {
                    encoder.applyEncodeInfo(seq);
                }
                if (value == 0) {
                    encoder.resetEncodeInfo();
                }
            }
        }

        @Override
        public void onLatencyReport(int latency, int latencyEX) {
            TXLogger.d(TAG, "onLatencyReport: " + latency + ",vcct:" + latencyEX);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onLatencyReport(latency, latencyEX);
            }
        }

        @Override
        public void onState(int cid, int state) {
            TXLogger.d(TAG, "onState: " + cid + ",state:" + state);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onState(cid, state);
            }
        }

        @Override
        public void onSignalState(int state) {
            TXLogger.d(TAG, "onSignalState: " + state);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onSignalState(state);
            }
        }

        @Override
        public void onMediaState(int cid, int trackType, int bitrate, int latency, long packets_sent, long packets_lost, int stun_status) {
            TXLogger.d(TAG, "onMediaState: " + cid + ",fps:" + trackType + ",bps:" + bitrate + ",rtt:" + latency + ",packetsLost:" + packets_sent + ",packetsSend:" + packets_lost + ",stun:" + stun_status);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onMediaState(cid, trackType, bitrate, latency, packets_sent, packets_lost, stun_status);
            }
        }

        @Override
        public void onAudioState(int cid, int trackType, int bitrate, int latency, long packets_sent, long packets_lost, int stun_status) {
            TXLogger.d(TAG, "onAudioState: " + cid + ",fps:" + trackType + ",bps:" + bitrate + ",rtt:" + latency + ",packetsLost:" + packets_sent + ",packetsSend:" + packets_lost + ",stun:" + stun_status);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onMediaState(cid, trackType, bitrate, latency, packets_sent, packets_lost, stun_status);
            }
        }

        @Override
        public void onOperationPermissionRequest(String uid, int op) {
            TXLogger.d(TAG, "onOperationPermissionRequest: " + uid + ",permission:" + op);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onOperationPermissionRequest(uid, op);
            }
        }

        @Override
        public void onRemoteMixAudioFrame(byte[] pcm, int size, int sampleRate, int channelCount) {
            // Local playback happens only when init enabled audio receive; the listener gets the
            // frame either way. Read once, as stop clears it.
            final AudioPlayer receiver = owner.audioReceiver;
            if (receiver != null) {
                // initialize runs on every frame with that frame's channel count before its PCM is
                // written; the sample rate is not passed to the player.
                receiver.initialize(channelCount);
                receiver.writeData(pcm, 0, size);
            }
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onRemoteMixAudioFrame(pcm, size, sampleRate, channelCount);
            }
        }

        @Override
        public void onRemoteDeviceState(String cid, int deviceType, int deviceState) {
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onRemoteDeviceState(cid, deviceType, deviceState);
            }
        }

        @Override
        public void onAudioConnectState(int cid, int state) {
            TXLogger.d(TAG, "onAudioConnectState: " + cid + ",state:" + state);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onAudioConnectState(cid, state);
            }
        }

        @Override
        public void onControlState(int state) {
            TXLogger.d(TAG, "onControlState: " + state);
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onControlState(state);
            }
        }

        @Override
        public void onLog(String tag, String msg, int level) {
            // Log events are only forwarded, not written through TXLogger.
            final TrroFieldListener listener = owner.listener;
            if (listener != null) {
                listener.onLog(tag, msg, level);
            }
        }
    }
}
