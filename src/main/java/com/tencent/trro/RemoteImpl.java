/*
 * Connects to remote devices through a native control layer, shows or decodes their video, and
 * plays and records their audio, exposed as one shared instance. Initialisation must run first. It
 * prepares a storage folder and copies the certificate asset into it. It sets up audio, then turns
 * the options into JSON and passes them with an event listener to the native layer; it also
 * creates the main-thread handler that the connect path needs. Connecting picks a render target
 * for each connection id (connFd). It either sets the native window and connects at once, or adds
 * a render view whose surface callbacks set the window and connect later. Native events arrive in
 * ListenerForwarder, which passes them on to the business listener and, in Java hardware-decode
 * mode, also feeds a per-connection VideoDecoder, the recorder and the view's aspect ratio. The
 * views, surfaces and frameDecoders maps are all keyed by connFd and are shared by connect,
 * disconnect, the surface callbacks and the native callbacks.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.GateWayList;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroCloudDef;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroErrorCode;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.control.ControlNative;
import com.tencent.trro.control.TrroEventListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * TrroRemote 接口实现类，以单例方式提供，业务代码可以通过该类操作远端设备。
 */
public class RemoteImpl extends TrroRemote implements SurfaceCallback, AudioFrameListener {
    /**
     * Holds connFd to the player control that received an SDK-created render view. Entries are
     * added only in connectInternal's deferred view branch. switchDecoder, createSnapShot, the
     * aspect-ratio updates and disconnectAll all read this map.
     */
    public final ConcurrentHashMap<Integer, TXCloudVideoView> views = new ConcurrentHashMap<>();
    /**
     * Holds connFd to the Surface handed to the native layer as its window. onRemoteEncodedFrame
     * decodes in Java only for connFds that have an entry here.
     */
    public final ConcurrentHashMap<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    /**
     * Registered with the native layer in initInternal before nativeInitJson, so native events go
     * through this forwarder.
     */
    public final ListenerForwarder eventListener = new ListenerForwarder();
    public final RecorderManager recorder = new RecorderManager();
    /**
     * Java-layer decoders per connFd, created lazily on the first key frame and released on
     * disconnect or when switching to software decoding.
     */
    public final ConcurrentHashMap<Integer, VideoDecoder> frameDecoders = new ConcurrentHashMap<>();
    /**
     * A single thread, so writes to the audio player run one at a time in arrival order, away from
     * the native callback thread.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set only when internal audio capture is enabled at init; disconnect sets it back to null.
     */
    public AudioEngine audioEngine;
    /**
     * Read on every encoded frame. It is changed by switchDecoder and callExperimentApi.
     */
    public boolean hardwareDecodeEnabled = true; // default use hardware decode
    public AudioPlayer audioSink;
    /**
     * When true together with hardware decoding, the Java VideoDecoder path is skipped and the
     * native layer renders.
     */
    public boolean nativeDecoderEnabled; // default not use native decoder.
    public Context context;
    /**
     * Volatile because callbacks on native threads read it without taking the lock that
     * setListener and destroy use for writing.
     */
    public volatile TrroRemoteListener listener;
    public boolean audioReceiveEnabled = false;
    /**
     * Null until initInternal runs; while it is null, connectInternal connects without adding a
     * render view.
     */
    public Handler mainHandler;
    public final Gson gson = new Gson();
    /**
     * Stored so that every VideoDecoder created later receives the same codec preference.
     */
    public String preferredCodecName;//优先使用的解码器名称

    //在接口回调中使用，判断是哪个surface调用回调
    public List<TrroConnectParam> connectParams;

    //连接控制服务的地址，外部语音按此地址发送
    public String serverUrl;

    /**
     * 获取单例
     *
     * @return TrroRemote
     */
    public static TrroRemote getInstance() {
        // 使用单例模式实现
        return InstanceHolder.getInstance();
    }

    /**
     * A null options object throws rather than returning an error code, unlike a storage failure
     * inside initInternal.
     */
    @Override
    public int initWithOptions(Context context, TrroOptions options) {

        if (options != null) {
            return initInternal(context, options);
        }

        throw new IllegalArgumentException("options should not be null");
    }

    @Override
    public int initWithJson(Context context, String json) {

        // Only a non-empty string is parsed; null and "" both throw.
        if (!TextUtils.isEmpty(json)) {
            TrroOptions options = gson.fromJson(json, TrroOptions.class);

            return initInternal(context, options);
        }

        throw new IllegalArgumentException("json string should not be null");
    }

    /**
     * The order matters. Context and mainHandler are set first, and a storage failure returns
     * INIT_FALID before any native call. Certificate and output paths are set before the options
     * are serialized. The event listener is registered before nativeInitJson, so events raised
     * during init reach the forwarder.
     */
    public final int initInternal(Context context, TrroOptions options) {
        this.context = context;
        // The handler is bound to the main looper because render views are added to and removed
        // from player controls on the UI thread.
        mainHandler = new Handler(context.getMainLooper());

        // The storage folder ends in "/trro/" and is used for certificates, output files and the
        // native init.
        String storageFolder = prepareStorageDir(context);

        if (storageFolder == null) {
            return TrroErrorCode.INIT_FALID.getValue();
        }

        // 证书路径
        options.initCertificate(storageFolder);

        // 文件输出路径
        options.initOutputPath(storageFolder);

        // 拷贝证书文件
        copyAssetFile(context, storageFolder, TrroOptions.getCertificateFileName());

        // 设置 log 输出
        int logLevel = options.isLogEnable();
        // Native log printing is switched on only for level 2 and above; lower levels leave the
        // native setting unchanged.
        if (logLevel >= 2) {
            ControlNative.nativeEnableLogPrint(true);
        }

        // 是否开启声音接收
        audioReceiveEnabled = options.isAudioReceive();
        // A new player is created on each init, and any earlier one is dropped. Playback tasks
        // read this field when they run, so they use whichever player is current at that time.
        if (audioReceiveEnabled) {
            audioSink = new AudioPlayer();
        } else {
            audioSink = null;
        }

        // 内部采集声音
        if (options.isAudioEnable() && !options.isAudioExternal()) {
            // The engine gets this object as its AudioFrameListener, so captured frames come back
            // through onAudioFrame. The options are then marked as external audio because capture
            // now happens in Java and frames are pushed to the native layer.
            audioEngine = new AudioEngine(this);
            audioEngine.enterCommunicationMode(context, AudioRoute.TXAudioRouteSpeakerphone);
            options.setAudioExternal(1);
        }

        // 开始初始化
        // Options are serialized first, and the extended properties are added as top-level keys. A
        // key equal to an existing option replaces that option.
        String optionJsonString = gson.toJson(options);
        // The JSON is parsed back into a JsonObject so that extended properties can be added as
        // extra top-level keys.
        JsonObject jsonObject = gson.fromJson(optionJsonString, JsonObject.class);
        if (options.getExtendedProperties() != null && !options.getExtendedProperties().isEmpty()) {
            for (String key : options.getExtendedProperties().keySet()) {
                Object value = options.getExtendedProperties().get(key);
                // String, Number, Boolean and Character values stay JSON primitives. Any other
                // value becomes a JSON string of its serialized form, so a map value {"a":1}
                // arrives as the string "{\"a\":1}" and not as a nested object.
                if(value instanceof String){
                    jsonObject.addProperty(key,(String)value);
                }else if(value instanceof Number){
                    jsonObject.addProperty(key,(Number) value);
                }else if(value instanceof Boolean){
                    jsonObject.addProperty(key,(Boolean) value);
                }else if(value instanceof Character){
                    jsonObject.addProperty(key,(Character) value);
                }else{
                    jsonObject.addProperty(key,gson.toJson(value));
                }
            }
        }

        // The merged object is sent to native as a single string.
        optionJsonString = jsonObject.toString();
        ControlNative.nativeSetListener(context, eventListener);
        // The device hardware name and the storage folder are passed along with the options; the
        // native result is returned as is.
        int result = ControlNative.nativeInitJson(optionJsonString, Build.HARDWARE, storageFolder);
        Logger.info("RemoteImpl", "initWithJson: " + optionJsonString + "，sdk version=" + TrroRemote.getSDKVersion() + "，android version=" + Build.VERSION.SDK_INT);

        return result;
    }

    /**
     * Uses the app's external files directory and falls back to the cache directory; null means
     * neither could be created. For example, the external dir /x/files gives "/x/files/trro/".
     */
    public final String prepareStorageDir(Context context) {
        // 优先使用外部私有目录，失败时使用缓存目录
        File externalDir = context.getExternalFilesDir(null);
        String storageFolder = externalDir != null ? externalDir.getPath() + "/trro/" : null;
        // The fallback is used both when there is no external storage and when the folder there
        // cannot be created.
        if (storageFolder == null || !makeDirectory(storageFolder)) {
            storageFolder = context.getCacheDir().getPath() + "/trro/";
            if (!makeDirectory(storageFolder)) {
                return null;
            }
        }
        return storageFolder;
    }

    /**
     * A path that already exists counts as success. mkdir creates only the last level, so the
     * parent must already exist.
     */
    public final boolean makeDirectory(String path) {
        File mediaStorageDir = new File(path);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                return false;
            }
        }
        return true;
    }

    //拷贝assets文件夹下的证书文件到目标路径，目标文件已存在且内容的MD5与assets中一致时跳过拷贝。
    public final boolean copyAssetFile(Context context, String toPath, String filename) {
        try {
            File targetFile = new File(toPath + "/" + filename);
            if (!targetFile.exists()) {
                // A new, empty file is created here and filled by the copy below.
                if (!targetFile.createNewFile()) {
                    return false;
                }
            } else if (targetFile.length() > 10L) {
                //目标路径文件存在，比较MD5值，如果一致则跳过拷贝
                String assetMd5 = Md5Util.md5OfAsset(context, filename);
                // Only files longer than 10 bytes are compared. Shorter ones, such as an empty
                // file left by an earlier failed copy, are always copied again, and a null MD5 on
                // either side also forces a copy.
                String localMd5 = Md5Util.md5OfFile(targetFile);
                if (assetMd5 != null && localMd5 != null && assetMd5.equals(localMd5)) {
                    Logger.debug("RemoteImpl", "copyAssetFile: MD5 matched, skip copy. file=" + filename);
                    return true;
                }
                Logger.info("RemoteImpl", "copyAssetFile: MD5 mismatch, need recopy. file=" + filename);
            }

            // try-with-resources closes both streams even if the copy throws. Opening a
            // FileOutputStream truncates any old content first.
            try (InputStream inputstream = context.getAssets().open(filename);
                 FileOutputStream fileoutputstream = new FileOutputStream(targetFile)) {
                int i;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks and writes only the i bytes actually read, so the
                // last partial chunk is written correctly.
                while ((i = inputstream.read(buffer)) != -1) {
                    fileoutputstream.write(buffer, 0, i);
                }
                fileoutputstream.flush();
            }
            Logger.info("RemoteImpl", "copyAssetFile: copy success. file=" + filename);
            return true;

        } catch (IOException e) {
            // Any IOException, including a missing asset, ends in false. A partly written target
            // may remain, and the next call will recopy it because its MD5 differs.
            Logger.error("RemoteImpl", "copyAssetFile: error=" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public final void connectStream(String url, int streamId, int connFd) {
        // Connects exactly one stream, as arrays of length 1 with an empty second argument. A
        // negative result is reported through eventListener.onError instead of being thrown.
        int ret = ControlNative.nativeConnect(url, "", 1, new int[]{streamId}, new int[]{connFd});
        if (ret < 0) {
            Logger.error("RemoteImpl", "connect failed! ret = " + ret);
            eventListener.onError(TrroErrorCode.CONNETCT_FAILED.getValue(), "connect failed:streamId=" + streamId + ",connFd=" + connFd);
        }
    }


    @Override
    public GateWayList getGwList() {
        // A null result from native gives null; otherwise the JSON is mapped to GateWayList.
        String result = ControlNative.nativeGetGwList();
        if (result == null) {
            return null;
        }
        return gson.fromJson(result, GateWayList.class);
    }

    @Override
    public GwInfo getGwInfo(String gatewayId) {

        String result = ControlNative.nativeGetGwInfo(gatewayId);

        // Both null and "" from native give null here.
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        return gson.fromJson(result, GwInfo.class);
    }

    /**
     * 连接 外勤端 接口：连接一个外勤端，并将拉到的流显示到播放控件 videoView 上
     * 内部依次判断外部传入的 Surface、SurfaceTexture 和 videoView，优先使用 Surface。
     *
     * @param url         控制通道服务的 url
     * @param connectParm 单个远端连接参数
     */
    @Override
    public void connect(String url, TrroConnectParam connectParm) {

        // Wraps a single parameter in a new list, so the stored connectParams then holds only this
        // entry and replaces any earlier list.
        ArrayList<TrroConnectParam> connectParams = new ArrayList<>(1);
        connectParams.add(connectParm);
        this.connect(url, connectParams);
    }

    /**
     * 连接 外勤端 接口：连接一个外勤端，并将拉到的流显示到播放控件 videoView 上
     * 内部依次判断外部传入的 Surface、SurfaceTexture 和 videoView，优先使用 Surface。
     *
     * @param url        控制通道服务的 url
     * @param paramsList 远端链接参数列表
     */
    @Override
    public void connect(String url, List<TrroConnectParam> paramsList) {
        // Throws on a null url or an empty list. paramsList is stored by reference, so later
        // changes to it affect the surface callbacks. If an entry is null, the entries before it
        // are already connected when the exception is thrown.
        if (url == null || paramsList == null || paramsList.isEmpty()) {
            throw new IllegalArgumentException("connect fail! param invalid.");
        }

        // 保存连接参数，Surface 创建或变化时据此设置窗口
        this.connectParams = paramsList;

        // Each entry is connected in list order; serverUrl ends up as url after the first entry.
        int listSize = paramsList.size();
        for (int i = 0; i < listSize; ++i) {
            TrroConnectParam connectParm = paramsList.get(i);
            if (connectParm == null) {
                throw new IllegalArgumentException("connect fail! param invalid," + i);
            }
            connectInternal(url, connectParm);
        }

        // 流开启完毕后，开启本地音频
        if (audioEngine != null) {
            // Local capture starts once, after all entries have been handled, and only if init
            // created an engine.
            audioEngine.startLocalAudio();
        }
    }

    //切换解码器，视频控件的替换在主线程中异步执行
    @Override
    public void switchDecoder(final boolean hardwareDecode) {
        // 没有 SDK 内部播放的控件，只需要通知底层
        if (views.isEmpty()) {
            // With no SDK-created views, only a hardware request reaches the native layer. A
            // software request is only logged, and hardwareDecodeEnabled stays as it was.
            if (hardwareDecode) {
                Logger.debug("RemoteImpl", "switchDecoder: switch external decoder with no valid TXCloudVideoView");
                ControlNative.nativeSwitchDecoder(hardwareDecode);
            } else {
                Logger.error("RemoteImpl", "switchDecoder: switch internal decoder with no valid TXCloudVideoView");
            }
        } else {
            // 切换为软解时，先释放 Java 层的硬解码器
            if (!hardwareDecode && !frameDecoders.isEmpty()) {
                // Decoders are released before the flag changes. A later switch back to hardware
                // then builds fresh decoders on the next key frame.
                for (int connId : frameDecoders.keySet()) {
                    VideoDecoder decoder = frameDecoders.get(connId);
                    if (decoder != null) {
                        decoder.release();
                    }
                }
                frameDecoders.clear();
            }

            // Setting the flag before telling native means the next encoded frame already sees the
            // new mode.
            hardwareDecodeEnabled = hardwareDecode;
            ControlNative.nativeSwitchDecoder(hardwareDecode);

            // 重新创建每个播放控件内的渲染 View
            for (int connId : views.keySet()) {
                final TXCloudVideoView view = views.get(connId);
                if (view == null) {
                    continue;
                }
                // Each view is rebuilt on the main thread. The old render view is removed, and a
                // new one of the same kind (texture or surface) is created with the old gwId and
                // streamId. The new view's surface callbacks then set the window and reconnect
                // through onSurfaceCreated.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AspectTextureView textureView = view.getGLSurfaceView();
                        TXSurfaceView surfaceRendView = view.getSurfaceView();
                        view.removeVideoView();
                        if (textureView != null) {
                            AspectTextureView surfaceView = new RemoteTextureView(view.getViewContext(), textureView.getGwId(), textureView.getStreamId(), connId, RemoteImpl.this);
                            surfaceView.setFillMode(view.getFillMode());
                            view.addVideoView(surfaceView);
                        } else if (surfaceRendView != null) {

                            TXSurfaceView surfaceView = new TXSurfaceView(view.getViewContext(), surfaceRendView.getGwId(), surfaceRendView.getStreamId(), connId, RemoteImpl.this);
                            surfaceView.setFillMode(view.getFillMode());
                            view.addVideoView(surfaceView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the render target in this order: caller Surface, caller SurfaceTexture, then the
     * player control's own surface. It also records url as the address for outgoing audio.
     */
    public void connectInternal(String url, TrroConnectParam param) {
        // 连接外勤端，connFd 是连接ID，显示到 videoView 或传入的 Surface
        serverUrl = url;
        final SurfaceTexture texture = param.getSurfaceTexture();
        final TXCloudVideoView view = param.getVideoView();
        final int connFd = param.getConnFd();
        final int streamId = param.getStreamId();
        Surface surface = null;

        // 直接传入Surface
        if (param.getSurface() != null) {
            Logger.info("RemoteImpl", "connectInternal: Use the surface passed in by the customer");
            surface = param.getSurface();
        } else if (texture != null) {// 使用 SurfaceTexture
            Logger.info("RemoteImpl", "connectInternal: use surfaceTexture");
            // A SurfaceTexture is wrapped in a new Surface; that Surface is the one stored in
            // surfaces.
            surface = new Surface(texture);
        } else if (view != null) {
            surface = view.getSurface();
        }

        // With a ready surface, the window is set and stored before connecting, so the first
        // decoded frames already have a target.
        if (surface != null) {
            ControlNative.nativeSetWindows(connFd, surface, param.isNightVisionEnabled());
            surfaces.put(connFd, surface);
            connectStream(url, streamId, connFd);
        } else {
            // 在主线程中向 view 添加渲染控件
            if (view == null || mainHandler == null) {
                // With no view, or before init created the handler, the stream is connected
                // without a render target.
                connectStream(url, streamId, connFd);
            } else {
                // connectStream is not called here. The render view added below reports its
                // surface through onSurfaceCreated, which sets the window and connects.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Night vision uses the GL view only while hardware decoding is on;
                        // otherwise the control's texture-view choice picks the renderer.
                        if (param.isNightVisionEnabled() && isHardwareDecode()) {
                            Logger.info("RemoteImpl", "use NightVision");
                            VideoGLSurfaceView surfaceView = new VideoGLSurfaceView(getContext(), url, streamId, connFd, RemoteImpl.this);
                            surfaceView.setFillMode(view.getFillMode());
                            view.addVideoView(surfaceView);
                        } else if (view.isUseTextureView()) {
                            Logger.info("RemoteImpl", "use TextureView");
                            RemoteTextureView surfaceView = new RemoteTextureView(getContext(), url, streamId, connFd, RemoteImpl.this);
                            surfaceView.setFillMode(view.getFillMode());
                            view.addVideoView(surfaceView);
                        } else {
                            TXSurfaceView surfaceView = new TXSurfaceView(getContext(), url, streamId, connFd, RemoteImpl.this);
                            surfaceView.setFillMode(view.getFillMode());
                            view.addVideoView(surfaceView);
                        }
                    }
                });
                // The view is put in the map right away, before the posted task runs, so views can
                // hold an entry whose render view is not attached yet.
                views.put(param.getConnFd(), view);
            }
        }
    }

    /**
     * 关闭 外勤端 的流显示，具体是停止一个连接显示过程
     *
     * @param connFd 连接 id 属性
     */
    @Override
    public int disconnect(final int connFd) {

        // Clears every piece of local state for this connFd, stops local capture and drops the
        // engine, then returns the native disconnect result. After this, connect does not restart
        // capture until init runs again.
        Logger.info("RemoteImpl", "disconnect connFd: " + connFd);
        if (views.get(connFd) != null) {
            views.get(connFd).removeVideoView();
        }
        surfaces.remove(connFd);
        views.remove(connFd);

        VideoDecoder decoderUtil = frameDecoders.get(connFd);
        if (decoderUtil != null) {
            decoderUtil.release();
        }
        frameDecoders.remove(connFd);

        if (audioEngine != null) {
            audioEngine.stopLocalAudio();
            audioEngine = null;
        }

        int[] v = new int[]{connFd};
        return ControlNative.nativeDisconnect(v, v.length);
    }

    /**
     * 关闭所有流显示，
     */
    @Override
    public int disconnectAll() {

        Logger.info("RemoteImpl", "disconnectAll");
        // These key sets are live views of the maps. disconnect removes from both maps, so a
        // connFd present in both is disconnected only once.
        Set<Integer> viewKeys = views.keySet();
        Set<Integer> surfaceKeys = surfaces.keySet();

        for (int connId : viewKeys) {
            disconnect(connId);
        }

        for (int connId : surfaceKeys) {
            disconnect(connId);
        }

        // Clearing and releasing again covers entries added meanwhile and decoders whose connFd
        // was in neither map.
        views.clear();
        surfaces.clear();

        for (int connId : frameDecoders.keySet()) {
            VideoDecoder decoderUtil = frameDecoders.get(connId);
            if (decoderUtil != null) {
                decoderUtil.release();
            }
        }
        frameDecoders.clear();

        // Per-connection cleanup runs first; the native layer is then told to drop all
        // connections.
        return ControlNative.nativeDisconnectAll();
    }

    /**
     * 发送数据
     *
     * @param gwId        网关的 ID
     * @param controlData 控制数据 byte[]，业务自定义
     */
    @Override
    public int sendControlData(final String gwId, byte[] controlData, final int cmdType) {
        // A null or empty payload and an empty gwId are rejected before any native call. cmdType is
        // passed on after the array length.
        if (TextUtils.isEmpty(gwId) || controlData == null || controlData.length == 0) {
            // Returns an error code rather than throwing, unlike connect.
            return TrroErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        }
        return ControlNative.nativeSendControlData(gwId, controlData, controlData.length, cmdType);
    }

    @Override
    public void setListener(TrroRemoteListener listener) {
        // The log forwarder below reads this field each time it logs, so a later setListener call
        // changes where Java logs go without re-registering.
        synchronized (RemoteImpl.this) {
            this.listener = listener;
        }
        //设置日志监听器，将 Java 层日志转发给 listener
        if (listener != null) {
            Logger.setListener((tag, message, level) -> {
                TrroRemoteListener listener1 = this.listener;
                if (listener1 != null) {
                    listener1.onLog(tag, message, level);
                }
            });
        } else {
            Logger.setListener(null);
        }
    }

    @Override
    public int audioMute(String gwId, boolean enable) {
        return ControlNative.nativeAudioMute(gwId, enable);
    }

    @Override
    public void destroy() {
        // The listeners are cleared first, so events raised during teardown are not delivered.
        // Connections are closed before the native layer is destroyed.
        Logger.setListener(null);
        synchronized (RemoteImpl.this) {
            listener = null;
        }
        disconnectAll();
        ControlNative.nativeDestroy();
    }

    @Override
    public int externalAudioData(String streamUrl, byte[] audioData, int sampleRate, int channels) {
        // 外部语音始终发往当前连接的服务地址
        return ControlNative.nativeSendExternalAudioData(serverUrl, audioData, sampleRate, channels);
    }

    @Override
    public void callExperimentApi(ExperimentOptions experimentOptions) {
        //是否开启硬解码，默认开启
        hardwareDecodeEnabled = !experimentOptions.isEnableSoftwareDecoder();
        //硬解码之后是否原生播放，默认关闭
        nativeDecoderEnabled = experimentOptions.isEnableNativeDecoder();
        //通知 native 层实验参数
        ControlNative.nativeExperimentApi(!experimentOptions.isEnableSoftwareDecoder(), experimentOptions.isPrintDecodeTime(), experimentOptions.isEnableNativeDecoder());
    }

    @Override
    public int fieldDeviceEncodeConfig(String gatewayId, int streamId, String encodeConfig) {
        Logger.debug("RemoteImpl", "fieldDeviceEncodeConfig: " + gatewayId + ", streamId: " + streamId + ", encodeConfig: " + encodeConfig);
        // The parameters are logged and passed unchanged; the native result is returned.
        return ControlNative.nativeFieldDeviceEncodeConfig(gatewayId, streamId, encodeConfig);
    }

    @Override
    public int requestPermission(String streamUrl, int request) {
        return ControlNative.nativeRequestPermission(streamUrl, request);
    }

    @Override
    public void startRecord(int sessionId, String filePath, boolean enableSound) {
        // 设置默认文件路径，如果没有设置的话
        if (TextUtils.isEmpty(filePath)) {
            Logger.error("RemoteImpl", "filePath is empty");
            // An empty path falls back to the storage folder, which is a directory path and can be
            // null if storage preparation fails.
            filePath = prepareStorageDir(context);
        }
        // 开启了声音接收且需要声音时录制音视频
        if (audioReceiveEnabled && enableSound) {
            // Sound is recorded only when audio receiving was enabled at init; otherwise
            // enableSound is ignored and only video is recorded.
            recorder.start(sessionId, filePath);
        } else {// 只录制视频
            recorder.startVideoOnly(sessionId, filePath);
        }
    }

    @Override
    public String stopRecord(int sessionId) {
        // Returns whatever the recorder reports for this session.
        return recorder.stop(sessionId);
    }

    @Override
    public int setSessionPermissionToken(String gwId, String token) {
        return ControlNative.nativeSetSessionPermissionToken(gwId, token);
    }

    @Override
    public int diagRequest(String connectUrl) {
        return ControlNative.nativeDiagRequest(connectUrl);
    }


    @Override
    public void setPreferredCodecName(String codec) {
        // Kept locally for new VideoDecoder instances and also passed to the native decoder.
        this.preferredCodecName = codec;
        ControlNative.nativeSetPreferredCodecName(codec);
    }

    //本地麦克风声音静音
    @Override
    public void localAudioMute(boolean mute) {
        // Read once into a local variable, so a concurrent disconnect that clears the field cannot
        // cause a null dereference between the check and the call.
        AudioEngine engine = audioEngine;
        if (engine == null) {
            Logger.error("RemoteImpl", "mAudioEngine is null");
            return;
        }

        if (mute) {
            engine.stopLocalAudio();
        } else {
            engine.startLocalAudio();
        }
    }

    /**
     * 通过一个远端流截图
     *
     * @param connFd 连接 id
     * @return 图片全路径
     */
    @Override
    public String createSnapShot(int connFd, String outputFile) {
        // Only connections rendered through an SDK-created view can be captured; any other connFd
        // returns "".
        TXCloudVideoView view = views.get(connFd);
        if (view != null) {
            return view.createSnapShot(outputFile);
        }
        return "";
    }

    public RemoteImpl() {

    }

    /**
     * 保存单例
     */
    public static class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call, and class initialisation
         * runs once, so there is a single, lazily created instance.
         */
        public static final TrroRemote instance = new RemoteImpl();

        public static TrroRemote getInstance() {
            return instance;
        }
    }

    /**
     * These private accessors are what the inner ListenerForwarder uses to reach the outer state.
     */
    private boolean isHardwareDecode() {
        return hardwareDecodeEnabled;
    }

    private Context getContext() {
        return context;
    }

    private ListenerForwarder getEventListener() {
        return eventListener;
    }

    private TrroRemoteListener getListener() {
        return listener;
    }

    private ConcurrentHashMap<Integer, TXCloudVideoView> getViews() {
        return views;
    }

    private boolean isNativeDecoder() {
        return nativeDecoderEnabled;
    }

    private ConcurrentHashMap<Integer, Surface> getSurfaces() {
        return surfaces;
    }

    private ConcurrentHashMap<Integer, VideoDecoder> getFrameDecoders() {
        return frameDecoders;
    }

    private String getPreferredCodecName() {
        return preferredCodecName;
    }

    private RecorderManager getRecorder() {
        return recorder;
    }

    private Executor getExecutor() {
        return executor;
    }

    private AudioPlayer getAudioSink() {
        return audioSink;
    }

    @Override
    public void onSurfaceCreated(String url, int streamId, int connFd, Surface surface, int width, int height) {
        // 若该 connFd 在连接参数中，先设置底层窗口并保存 Surface
        if (connectParams != null) {
            for (TrroConnectParam param : connectParams) {
                if (param.getConnFd() == connFd) {
                    // 设置底层硬解码器
                    ControlNative.nativeSetWindows(connFd, surface, param.isNightVisionEnabled());
                    // 保存当前的Surface到列表中
                    surfaces.put(connFd, surface);
                    break;
                }
            }
        }
        // 在子线程中发起连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same call as connectStream, but success is also logged, and failure reaches the
                // listener from this worker thread.
                int ret = ControlNative.nativeConnect(url, "", 1, new int[]{streamId}, new int[]{connFd});
                if (ret < 0) {
                    Logger.error("RemoteImpl", "connect failed! ret = " + ret);
                    getEventListener().onError(TrroErrorCode.CONNETCT_FAILED.getValue(), "connect failed:streamId=" + streamId + ",connFd=" + connFd);
                } else {
                    Logger.info("RemoteImpl", "connect success:" + connFd);
                }
            }
        }).start();
    }

    @Override
    public void onSurfaceDestroyed(int connFd) {
        // Surface 释放后断开对应连接
        ControlNative.nativeDisconnect(new int[]{connFd}, 1);
    }

    @Override
    public void onSurfaceChanged(int connFd, Surface surface) {
        // Surface 变化后，重新设置底层窗口
        if (connectParams != null) {
            for (TrroConnectParam param : connectParams) {
                if (param.getConnFd() == connFd) {
                    ControlNative.nativeResetWindows(connFd, surface, param.isNightVisionEnabled());
                    break;
                }
            }
        }
    }

    @Override
    public void onAudioFrame(TrroCloudDef.TRROAudioFrame frame) {
        // 本地采集的语音，发送到当前连接的服务地址
        ControlNative.nativeSendExternalAudioData(serverUrl, frame.data, frame.channel, frame.sampleRate);
    }

    // 转发底层事件给业务设置的监听器，并处理内部解码、录制和音频播放
    public class ListenerForwarder implements TrroEventListener {
        @Override
        public void onError(int error, String extraInfo) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onError(error, extraInfo);
            }
        }

        @Override
        public void onVideoTimeReport(String streamUrl, int streamId, long frameNum) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onVideoTimeReport(streamUrl, streamId, frameNum);
            }
        }

        @Override
        public void onAllLatencyCallback(String streamUrl, int streamId, long encodeTime, long transferTime, long totalTime, int jitter) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onAllLatencyCallback(streamUrl, streamId, encodeTime, transferTime, totalTime, jitter);
            }
        }

        @Override
        public void onReportData(String uid, byte[] data, int type) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onReportData(uid, data, type);
            }
        }

        @Override
        public void onRemoteFrameData(String uid, int streamType, int connFd, byte[] byteBuffer, int width, int height, long timestamp) {
            // The listener receives the raw frame first. The view's aspect ratio is updated only
            // for positive sizes, so a 0x0 frame leaves it unchanged.
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onRemoteFrameData(uid, streamType, connFd, byteBuffer, width, height, timestamp);
            }
            if (getViews().get(connFd) == null) {
                return;
            }
            if (width > 0 && height > 0) {
                getViews().get(connFd).setAspectRation(width, height);
            }
        }

        /**
         * 收到编码视频帧回调
         *
         * @param connFd                连接 自定义标识
         * @param byteBuffer            编码数据
         * @param length                数据长度
         * @param codecType             编码类型
         * @param isKeyFrame            是否关键帧
         * @param rotatedRenderedWidth  渲染宽度
         * @param rotatedRenderedHeight 渲染高度
         * @param outputTimestampNs     时间戳
         */
        @Override
        public void onRemoteEncodedFrame(String uid, int streamType, int connFd, byte[] byteBuffer, int length, int codecType, boolean isKeyFrame, int rotatedRenderedWidth, int rotatedRenderedHeight, long outputTimestampNs, boolean isRenderedOnLocalSurface, long previousFrameRenderTimeMs) {
            // Java 层硬解码：将编码帧送入 VideoDecoder，渲染到对应的 Surface
            Surface surface;
            // Decoding happens in Java only in hardware mode without the native decoder; in every
            // other mode the frame goes straight on to the listener and recorder.
            if (isHardwareDecode() && !isNativeDecoder()) {
                try {
                    surface = getSurfaces().get(connFd);
                    // Without a stored surface the method returns here, so the listener, recorder
                    // and aspect ratio get nothing for this frame.
                    if (surface == null) {
                        return;
                    }

                    // regular decoding process.
                    VideoDecoder decoder = getFrameDecoders().get(connFd);

                    // A decoder is created only on a key frame, so decoding for a connection
                    // always starts from a key frame. It is registered before start, so
                    // later frames find it in the map.
                    if (isKeyFrame && decoder == null) {
                        decoder = new VideoDecoder(surface, codecType, getPreferredCodecName());
                        getFrameDecoders().put(connFd, decoder);
                        decoder.start();

                        decoder.pushData(byteBuffer, isKeyFrame, outputTimestampNs);
                    } else if (decoder != null) {
                        // A stopped decoder restarts only on a key frame, and that frame is pushed
                        // before start so it is the first one decoded. Non-key frames for a
                        // stopped decoder are dropped.
                        if (decoder.isStopped()) {
                            if (isKeyFrame) {
                                decoder.pushData(byteBuffer, isKeyFrame, outputTimestampNs);
                                decoder.start();
                            }
                        } else {
                            decoder.pushData(byteBuffer, isKeyFrame, outputTimestampNs);
                        }
                    }
                    // The reported render size is taken from the decoder rather than from the
                    // native layer. The listener, the recorder and the view's aspect ratio
                    // therefore all see the decoder's output size. Frames before the first key
                    // frame have no decoder and are not decoded.
                    if (decoder != null) {
                        rotatedRenderedWidth = decoder.width;
                        rotatedRenderedHeight = decoder.height;
                    }

                } catch (Exception e) {
                    // Any decoding exception is logged and answered by a hardware switch. With
                    // views present, this rebuilds the render views and makes the native layer
                    // reconnect; the frame is still passed on to the listener below.
                    Logger.error("RemoteImpl", "onRemoteEncodedFrame:" + e.getMessage());
                    switchDecoder(true);
                }
            }

            // The listener receives the sizes as corrected by the decoder, not necessarily the
            // ones native reported.
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onRemoteEncodedFrame(uid, streamType, connFd, byteBuffer, length, codecType, isKeyFrame, rotatedRenderedWidth, rotatedRenderedHeight, outputTimestampNs, isRenderedOnLocalSurface, previousFrameRenderTimeMs);
            }

            // 非硬解码时使用固定的录制尺寸
            if (!isHardwareDecode()) {
                // In software mode the recorder always gets 720 by 1080, whatever size the frame
                // actually has.
                rotatedRenderedWidth = 720;
                rotatedRenderedHeight = 1080;
            }

            // Frames are recorded only while this connFd is recording and both sizes are nonzero;
            // a hardware-mode frame with no decoder size yet is skipped.
            if (getRecorder() != null && getRecorder().isRecording(connFd) && rotatedRenderedWidth != 0 && rotatedRenderedHeight != 0) {
                VideoEncodeThread.VideoFrame frame = new VideoEncodeThread.VideoFrame.Builder().setData(byteBuffer).setLength(length).setHeight(rotatedRenderedHeight).setWidth(rotatedRenderedWidth).setKeyFrame(isKeyFrame).setTimestamp(outputTimestampNs).setCodecType(codecType).build();
                getRecorder().feedVideoFrame(connFd, frame);
            }


            if (getViews().get(connFd) == null) {
                return;
            }
            // Same positive-size rule as onRemoteFrameData: zero or negative sizes leave the
            // aspect ratio as it is.
            if (rotatedRenderedWidth > 0 && rotatedRenderedHeight > 0) {
                getViews().get(connFd).setAspectRation(rotatedRenderedWidth, rotatedRenderedHeight);
            }
        }


        @Override
        public void onState(String uid, int streamId, int connFd, int code) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onState(uid, streamId, connFd, code);
            }
        }

        @Override
        public void onMediaState(int streamId, int sessionId, int eventId, int audioLevel, long calendar, int timeTicker, long videoWidth, long videoHeight, int errorCode) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                // Java 层硬解码时，用解码器统计的平均值替换
                // Decoders are keyed by connFd, which is the sessionId.
                VideoDecoder decoder = getFrameDecoders().get(sessionId);
                if (isHardwareDecode() && !isNativeDecoder() && decoder != null) {
                    // In Java hardware mode the reported calendar value is replaced by
                    // getAverageLatency(10) from this connection's decoder.
                    calendar = decoder.getAverageLatency(10);
                }
                listener.onMediaState(streamId, sessionId, eventId, audioLevel, calendar, timeTicker, videoWidth, videoHeight, errorCode);
            }
        }

        @Override
        public void onFieldSideMediaState(String streamUrl, int streamId, int state, int eventId, int audioLevel, int calendar, int timeTicker) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onFieldSideMediaState(streamUrl, streamId, state, eventId, audioLevel, calendar, timeTicker);
            }
        }

        @Override
        public void onAudioMediaStateInfo(int streamId, TrroMediaState extraInfo) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onAudioMediaStateInfo(streamId, extraInfo);
            }
        }

        @Override
        public void onOperationPermissionState(String connFd, int streamId, String gwId) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onOperationPermissionState(connFd, streamId, gwId);
            }
        }

        @Override
        public void onSignalState(int signalState) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onSignalState(signalState);
            }
        }

        /**
         * 远端混音音频帧回调：转发给监听器，交给本地播放，录制中时送入录制器
         *
         * @param audioData  音频数据
         * @param audioSize  音频长度
         * @param channel    通道数
         * @param sampleRate 采样率
         */
        @Override
        public void onRemoteMixAudioFrame(final byte[] audioData, final int audioSize, final int channel, final int sampleRate) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onRemoteMixAudioFrame(audioData, audioSize, channel, sampleRate);
            }
            // Playback is queued on the single-thread executor, so frames play in order and the
            // native callback is not blocked. The player is initialised with each frame's sample
            // rate before the data is written.
            getExecutor().execute(() -> {
                // Read once, as a new init may clear it.
                AudioPlayer sink = getAudioSink();
                if (sink != null) {
                    sink.initialize(sampleRate);
                    sink.writeData(audioData, 0, audioSize);
                }
            });

            if (getRecorder() != null && getRecorder().isAudioRecording()) {
                TrroCloudDef.TRROAudioFrame data = new TrroCloudDef.TRROAudioFrame();
                // The recorder gets its own array of exactly audioSize bytes, independent of the
                // callback's buffer.
                data.data = new byte[audioSize];
                System.arraycopy(audioData, 0, data.data, 0, audioSize);
                data.channel = channel;
                data.sampleRate = sampleRate;
                getRecorder().feedAudioFrame(data);
            }
        }

        @Override
        public void onDiagReport(String connectUrl, int port, String reportData) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onDiagReport(connectUrl, port, reportData);
            }
        }

        @Override
        public void onSwitchDecoder(boolean hardwareDecoder) {
            Logger.info("RemoteImpl", "onSwitchDecoder: " + hardwareDecoder);
            // A switch requested by the native layer goes through the same path as a caller's
            // switchDecoder, including the view rebuild.
            switchDecoder(hardwareDecoder);
        }

        @Override
        public void onAudioState(String streamUrl, int soundLevel, int speedLevel) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onAudioState(streamUrl, soundLevel, speedLevel);
            }
        }

        @Override
        public void onControlState(String streamUrl, int eventId) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onControlState(streamUrl, eventId);
            }
        }

        @Override
        public void onLog(String tag, String message, int level) {
            TrroRemoteListener listener = getListener();
            if (listener != null) {
                listener.onLog(tag, message, level);
            }
        }
    }
}
