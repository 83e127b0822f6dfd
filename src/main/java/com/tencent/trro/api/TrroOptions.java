/*
 * Holds the device-side SDK settings: identity, cloud mode and server endpoints, audio, FEC,
 * logging, and one StreamsConfig per video stream. The fields are package-private and carry Gson
 * @SerializedName and @Expose annotations with snake_case names. Callers build each StreamsConfig
 * with StreamsConfig.Builder, pass the array to Builder.streamConfigs, and get the whole object
 * from Builder.build, which returns it unchanged. StreamsConfig.Builder.build, by contrast,
 * derives minBps, the encode size and minWidth from other fields while those still hold their
 * defaults. The certificate and outputPath fields have no builder setter and are filled afterwards
 * through initCertificate and initOutputPath.
 */
package com.tencent.trro.api;

import android.media.MediaFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * TrroSDK配置, 建议使用 {@link Builder}创建对象.
 */
public class TrroOptions {

    /**
     * Shared by PROTOCOL_SOFTWARE_ENCODER and the Builder's default audioPlay, so changing this
     * string changes both.
     */
    public static final String OUTSIDE = "outside";

    /**
     * 不启用FEC.
     */
    public static final int FEC_DISABLE = 0;

    /**
     * 启用FEC.
     */
    public static final int FEC_ENABLE = 1;


    /**
     * File name that initCertificate appends to a directory and that getCertificateFileName
     * returns.
     */
    private static final String CER_NAME = "device.pem";


    /**
     * h.264 编码协议.
     */
    public static final int CODEC_H264 = 0;

    /**
     * h.265 编码协议.
     */
    public static final int CODEC_H265 = 1;

    /**
     * AV1 编码协议.
     */
    public static final int CODEC_AV1 = 2;

    /**
     * 公有云服务接口.
     */
    public static final String CLOUD_MOD_PUBLIC = "public";

    /**
     * 私有云服务接口.
     */
    public static final String CLOUD_MOD_PRIVATE = "private";

    /**
     * A third cloud mode beside public and private; Builder.cloudMode stores any string without
     * checking it, so this value is passed the same way as the other two.
     */
    public static final String CLOUD_MOD_INTL = "public_intl";

    /**
     * 前置摄像头
     */
    public static final int CAMERA_TYPE_FRONT = 0;

    /**
     * 后置摄像头
     */
    public static final int CAMERA_TYPE_BACK = 1;

    /**
     * 使用自定义视频帧
     */
    public static final int CAMERA_TYPE_EXTERNAL = 2;

    /**
     * Values for audioEnable; isAudioEnable treats only 1 as on, so any other number reads as off.
     */
    public static final int AUDIO_ENABLE = 1;
    public static final int AUDIO_DISABLE = 0;

    /**
     * 硬编码协议.
     */
    public static final String PROTOCOL_HARDWARE_ENCODER = "outenc";

    /**
     * 软编码协议.
     */
    public static final String PROTOCOL_SOFTWARE_ENCODER = OUTSIDE;

    /**
     * DeviceID.
     */
    @SerializedName("device_id")
    @Expose
    String deviceId;

    /**
     * DeviceName.
     */
    @SerializedName("device_name")
    @Expose
    String deviceName;

    /**
     * 设备提供码流数目.
     */
    @SerializedName("device_streams")
    @Expose
    int deviceStreams;

    /**
     * 服务类型. [CLOUD_MOD_PUBLIC, CLOUD_MOD_PRIVATE].
     */
    @SerializedName("cloud_mode")
    @Expose
    String cloudMode;

    /**
     * 证书文件路径.
     */
    @SerializedName("certificate")
    @Expose
    String certificate;

    /**
     * ProjectId.
     */
    @SerializedName("projectid")
    @Expose
    String projectid;

    /**
     * 密码.
     */
    @SerializedName("password")
    @Expose
    String password;

    /**
     * 日志开关.
     * 0: 关闭日志输出.
     * 1: 开启日志输出.
     */
    @SerializedName("log_enable")
    @Expose
    int logEnable;

    /**
     * 允许最多登陆操作端数量.
     */
    @SerializedName("max_streams")
    @Expose
    int maxStreams;

    /**
     * Protocol mode string; the Builder starts it at "server2", and setSdkMode stores whatever
     * string it is given.
     */
    @SerializedName("sdk_mode")
    @Expose
    String sdkMode;

    /**
     * Signalling server address; the Builder leaves it null, with serverPort 0, unless serverIp
     * and serverPort are called.
     */
    @SerializedName("server_ip")
    @Expose
    String serverIp;

    @SerializedName("server_port")
    @Expose
    int serverPort;

    /**
     * Separate RTC signalling address, which defaults to null with port 0 in the same way as
     * serverIp.
     */
    @SerializedName("rtc_server_ip")
    @Expose
    String rtcServerIp;

    @SerializedName("rtc_server_port")
    @Expose
    int rtcServerPort;

    /**
     * 是否使用音频.
     * 1: 开启.
     * 0: 关闭.
     * 默认关闭.
     */
    @SerializedName("audio_enable")
    @Expose
    int audioEnable;

    /**
     * 是否接收音频.
     * 1: 接收.
     * 0: 不接收.
     * 默认接收.
     */
    @SerializedName("audio_receive")
    @Expose
    int audioReceive;

    /**
     * 音频模式, 默认0.
     */
    @SerializedName("audio_external")
    @Expose
    int audioExternal;

    /**
     * 音频播放方式, 默认"outside".
     */
    @SerializedName("audio_play")
    @Expose
    String audioPlay;

    /**
     * 是否启用FEC, 0不启用, 1启用. 默认为0.
     */
    @SerializedName("fec_enable")
    @Expose
    int fecEnable = 0;

    /**
     * 设置FEC比例. 默认为30.
     */
    @SerializedName("down_fec_rate")
    @Expose
    int downFecRate = 30;

    /**
     * 日志目录路径.
     */
    @SerializedName("file_path")
    @Expose
    String filePath;

    /**
     * 保存最大日志大小.
     * 默认1000.
     */
    @SerializedName("log_file_max_size")
    @Expose
    int logFileMaxSize = 1000;

    /**
     * 每次丢弃的日志大小. 默认100
     */
    @SerializedName("log_file_cut_size")
    @Expose
    int logFileCutSize = 100;

    /**
     * 日志压缩. 默认0.
     * 0 : 不压缩.
     * 1 : 压缩.
     */
    @SerializedName("log_zip_enable")
    @Expose
    int logZipEnable = 0;

    /**
     * 是否使用配置文件的配置.
     * 0: 不使用.
     * 1: 使用.
     */
    @SerializedName("use_local_conf")
    @Expose
    int useLocalConf = 1;

    /**
     * 输出路径.
     */
    @SerializedName("output_path")
    @Expose
    String outputPath;

    /**
     * 码流配置列表.
     */
    @SerializedName("streams_config")
    @Expose
    StreamsConfig[] streamsConfigs;

    /**
     * Declared transient, so Gson skips it by default and these entries never appear in serialized
     * JSON; the Builder constructor is the only place that creates the map.
     */
    private transient Map<String, Object> extendedProperties;

    /**
     * Exposes CER_NAME so callers can find the certificate file that initCertificate points to.
     */
    public static String getCertificateFileName() {
        return CER_NAME;
    }

    /**
     * Maps a CODEC_* constant to a MediaFormat MIME type: 1 gives HEVC and 2 gives AV1. Every
     * other value, including 0 and out-of-range numbers such as 7, falls through to AVC (H.264).
     */
    public static String codec2MimeType(int codec) {
        return (codec == CODEC_H265) ? MediaFormat.MIMETYPE_VIDEO_HEVC :
                (codec == CODEC_AV1 ? MediaFormat.MIMETYPE_VIDEO_AV1 : MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceStreams() {
        return deviceStreams;
    }

    public String getProjectid() {
        return projectid;
    }

    public String getPassword() {
        return password;
    }

    public StreamsConfig[] getStreamsConfigs() {
        return streamsConfigs;
    }

    public String getCloudMode() {
        return cloudMode;
    }

    /**
     * Returns the raw int flag (0 off, 1 on) rather than a boolean.
     */
    public int isLogEnable() {
        return logEnable;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    /**
     * True only when the field is exactly 1, so 0, 2 or a negative value all read as disabled;
     * isAudioReceive and isAudioExternal compare the same way.
     */
    public boolean isAudioEnable() {
        return audioEnable == 1;
    }

    public boolean isAudioReceive() {
        return audioReceive == 1;
    }

    public boolean isAudioExternal() {
        return audioExternal == 1;
    }

    /**
     * Reads forceLogin, a field declared further down with initializer 0, which the Builder also
     * sets to 0.
     */
    public int getForceLogin() { return forceLogin; }

    /**
     * Concatenates without inserting a separator, so path must end with one: "/sdcard/trro/" gives
     * "/sdcard/trro/device.pem", while "/sdcard/trro" gives "/sdcard/trrodevice.pem".
     */
    public void initCertificate(String path) {
        this.certificate = path + CER_NAME;
    }

    /**
     * No builder setter exists for outputPath, so this is the only place in the class that assigns
     * it.
     */
    public void initOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Public setter that works after build; isAudioExternal still reports true only for the value
     * 1.
     */
    public void setAudioExternal(int audioExternal) {
        this.audioExternal = audioExternal;
    }

    /**
     * 强制登录
     * 0: 不强制登录.
     * 1: 强制登录.
     */
    @SerializedName("force_login")
    @Expose
    int forceLogin = 0;

    /**
     * 获取扩展属性.
     *
     * @return 扩展属性.
     */
    public Map<String, Object> getExtendedProperties() {
        // Returns the Builder's live map, not a copy, so changes made through it alter this
        // object; an instance not created by Builder has null here.
        return extendedProperties;
    }


    /**
     * 码流配置类.
     */
    public static class StreamsConfig {
        /**
         * 配置码流帧率.
         */
        @SerializedName("fps")
        @Expose
        int fps;

        /**
         * 配置码流码率.
         */
        @SerializedName("bps")
        @Expose
        int bps;
        /**
         * 配置码流宽度.
         */
        @SerializedName("width")
        @Expose
        int width;
        /**
         * 配置码流高度.
         */
        @SerializedName("height")
        @Expose
        int height;
        /**
         * 码流使用摄像头索引.
         */
        @SerializedName("camera")
        @Expose
        int camera;
        /**
         * 码流传输协议类型.
         */
        @SerializedName("protocol")
        @Expose
        String protocol;
        /**
         * 码流使用编码协议类型.
         * 支持 CODEC_H264, CODEC_H265, CODEC_AV1
         */
        @SerializedName("codec")
        @Expose
        int codec;

        /**
         * 旋转角度.
         */
        @SerializedName("rotation")
        @Expose
        int rotation;

        /**
         * 编码宽度.
         */
        @SerializedName("encode_width")
        @Expose
        int encodeWidth;

        /**
         * 编码高度.
         */
        @SerializedName("encode_height")
        @Expose
        int encodeHeight;

        /**
         * 视频最小分辨率宽度.
         */
        @SerializedName("min_width")
        @Expose
        int minWidth;

        /**
         * 视频最小码率.
         */
        @SerializedName("min_bps")
        @Expose
        int minBps;

        /**
         * 强制使用最小分辨率和码率.
         */
        @SerializedName("force_min")
        @Expose
        int forceMin;

        /**
         * 视频最小帧率.
         */
        @SerializedName("min_fps")
        @Expose
        int minFps;

        /**
         * 是否设置为主码流.
         */
        @SerializedName("major")
        @Expose
        int major;

        /**
         * 编码器类型, 默认1.
         */
        @SerializedName("encoder_type")
        @Expose
        int encoderType;

        public int getFps() {
            return fps;
        }

        public int getBps() {
            return bps;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCamera() {
            return camera;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getCodec() {
            return codec;
        }

        public int getRotation() {
            return rotation;
        }

        public int getEncodeWidth() {
            return encodeWidth;
        }

        public int getEncodeHeight() {
            return encodeHeight;
        }

        /**
         * 内部使用, 获取当前码流的最小宽度.
         */
        public int getMinWidth() {
            return minWidth;
        }

        /**
         * 内部使用, 获取当前码流的最小比特率.
         */
        public int getMinBps() {
            return minBps;
        }

        /**
         * 内部使用, 是否强制使用minWidth和minBps.
         */
        public int getForceMin() {
            return forceMin;
        }

        /**
         * 内部使用, 获取当前码流的最小帧率.
         */
        public int getMinFps() {
            return minFps;
        }

        /**
         * 内部使用, 获取当前码流是否为主码流.
         */
        public int getMajor() {
            return major;
        }

        public int getEncoderType() {
            return encoderType;
        }

        /**
         * Includes every StreamsConfig field except rotation.
         */
        @Override
        public String toString() {
            return "StreamsConfig{"
                    + "fps=" + fps
                    + ", bps=" + bps
                    + ", width=" + width
                    + ", height=" + height
                    + ", camera=" + camera
                    + ", protocol=" + protocol
                    + ", codec=" + codec
                    + ", encodeWidth=" + encodeWidth
                    + ", encodeHeight=" + encodeHeight
                    + ", minWidth=" + minWidth
                    + ", minBps=" + minBps
                    + ", forceMin=" + forceMin
                    + ", minFps=" + minFps
                    + ", major=" + major
                    + ", encoderType=" + encoderType + '}';
        }

        /**
         * 码流配置的生成器类.
         */
        public static class Builder {
            /**
             * The single StreamsConfig that every setter writes into and that build returns.
             */
            private StreamsConfig mConfig;

            /**
             * Sets the defaults and leaves bps at 0, which build treats as no bitrate. The values
             * 720 and 1280 for the encode size and minWidth also serve as markers that build
             * checks to decide whether to derive those fields.
             */
            public Builder() {
                mConfig = new StreamsConfig();
                mConfig.protocol = PROTOCOL_HARDWARE_ENCODER;
                mConfig.fps = 15;
                mConfig.width = 720;
                mConfig.height = 1280;
                mConfig.camera = 0;
                mConfig.rotation = 0;
                // 0 is CODEC_H264.
                mConfig.codec = 0;
                mConfig.encodeWidth = 720;
                mConfig.encodeHeight = 1280;

                mConfig.minWidth = 720;
                mConfig.minBps = 0;
                mConfig.forceMin = 0;
                // minFps starts at 25 while fps starts at 15; build does not reconcile the two.
                mConfig.minFps = 25;
                mConfig.major = 0;
                // Matches the field's documented default of 1; a StreamsConfig created without
                // this Builder starts at 0.
                mConfig.encoderType = 1;
            }

            /**
             * 设置帧率.
             *
             * @param fps 帧率
             * @return Builder本身.
             */
            public Builder fps(int fps) {
                mConfig.fps = fps;
                return this;
            }

            /**
             * 设置比特率.
             *
             * @param bps 比特率
             * @return Builder本身.
             */
            public Builder bps(int bps) {
                mConfig.bps = bps;
                return this;
            }

            /**
             * 设置视频宽度.
             *
             * @param width 宽度
             * @return Builder本身.
             */
            public Builder width(int width) {
                mConfig.width = width;
                return this;
            }

            /**
             * 设置视频高度.
             *
             * @param height 高度
             * @return Builder本身.
             */
            public Builder height(int height) {
                mConfig.height = height;
                return this;
            }

            /**
             * 设置摄像头索引.
             *
             * @param camera 摄像头索引
             * @return Builder本身.
             */
            public Builder camera(int camera) {
                mConfig.camera = camera;
                return this;
            }

            /**
             * 设置传输协议.
             *
             * @param protocol 传输协议
             * @return Builder本身.
             */
            public Builder protocol(String protocol) {
                mConfig.protocol = protocol;
                return this;
            }

            /**
             * 设置编码协议类型.
             * 支持 CODEC_H264, CODEC_H265, CODEC_AV1
             *
             * @param codec 编码协议类型
             * @return Builder本身.
             */
            public Builder codec(int codec) {
                // Stored unchecked; codec2MimeType maps any value other than 1 or 2 to AVC.
                mConfig.codec = codec;
                return this;
            }

            public Builder rotation(int rotation) {
                mConfig.rotation = rotation;
                return this;
            }

            public Builder encodeWidth(int encodeWidth) {
                mConfig.encodeWidth = encodeWidth;
                return this;
            }

            public Builder encodeHeight(int encodeHeight) {
                mConfig.encodeHeight = encodeHeight;
                return this;
            }

            /**
             * 内部使用, 最小分辨率宽度.
             *
             * @return Builder的自身.
             */
            public Builder minWidth(int minWidth) {
                mConfig.minWidth = minWidth;
                return this;
            }

            /**
             * 内部使用, 最小码率.
             *
             * @return Builder的自身.
             */
            public Builder minBps(int minBps) {
                mConfig.minBps = minBps;
                return this;
            }

            /**
             * 内部使用, 是否强制使用minWidth和minBps.
             *
             * @return Builder的自身.
             */
            public Builder forceMin(int forceMin) {
                mConfig.forceMin = forceMin;
                return this;
            }

            /**
             * 内部使用, 最小帧率.
             *
             * @return Builder的自身.
             */
            public Builder minFps(int minFps) {
                mConfig.minFps = minFps;
                return this;
            }


            /**
             * 内部使用, 是否是主码流.
             *
             * @return Builder的自身.
             */
            public Builder major(int major) {
                mConfig.major = major;
                return this;
            }

            public Builder encoderType(int encoderType) {
                mConfig.encoderType = encoderType;
                return this;
            }

            /**
             * 构建码流配置{@link StreamsConfig}对象.
             *
             * @return StreamsConfig 对象.
             */
            public StreamsConfig build() {
                // Copies bps into an unset minBps: bps(2000000) with minBps left at 0 gives minBps
                // 2000000. If bps is also 0, both stay 0, and a nonzero minBps set through
                // minBps() is kept.
                if (mConfig.minBps == 0 && mConfig.bps > 0) {
                    mConfig.minBps = mConfig.bps;
                }
                // 未设置编码宽高时, 使用采集宽高.
                if (mConfig.encodeWidth == 720 && mConfig.width != 720) {
                    // The 720 check cannot tell an explicit encodeWidth(720) from the default, so
                    // width(1080) together with encodeWidth(720) still ends with encodeWidth 1080.
                    mConfig.encodeWidth = mConfig.width;
                }
                // Same rule for height: height(1920) with encodeHeight untouched gives
                // encodeHeight 1920, while a height of 1280 leaves it at 1280.
                if (mConfig.encodeHeight == 1280 && mConfig.height != 1280) {
                    mConfig.encodeHeight = mConfig.height;
                }

                // Runs after the encode size is derived, so it sees the final encodeWidth:
                // width(1080) alone ends with both encodeWidth and minWidth at 1080. Moving this
                // check above the two before it would leave minWidth at 720.
                if (mConfig.minWidth == 720 && mConfig.encodeWidth != 720) {
                    mConfig.minWidth = mConfig.encodeWidth;
                }

                // Returns the builder's own instance, not a copy, so setters called after build
                // change the returned config, and a second build returns the same object.
                return mConfig;
            }
        }
    }


    /**
     * TrroOptions的生成器类.
     */
    public static class Builder {
        /**
         * The one TrroOptions instance that every setter writes into and that build hands out.
         */
        private TrroOptions mOptions;

        /**
         * 生成TrroOptions的生成器对象.
         */
        public Builder() {
            // Fields not set below keep their declared initializers: useLocalConf 1,
            // logFileMaxSize 1000, logFileCutSize 100, logZipEnable 0. Reference fields such as
            // deviceId, filePath and streamsConfigs stay null until they are set.
            mOptions = new TrroOptions();
            // The only place the extended map is created, which is why putValue can call put
            // without a null check.
            mOptions.extendedProperties = new HashMap<>();
            // default sdk parameter
            mOptions.cloudMode = CLOUD_MOD_PUBLIC;
            mOptions.sdkMode = "server2";
            mOptions.logEnable = 0;
            mOptions.deviceStreams = 1;
            mOptions.maxStreams = 1;
            mOptions.serverIp = null; // 信令服IP
            mOptions.serverPort = 0;  // 信令服port
            mOptions.rtcServerIp = null; // rtc信令服IP
            mOptions.rtcServerPort = 0;  // rtc信令服port
            mOptions.audioEnable = 0;
            mOptions.audioReceive = 1;
            mOptions.audioExternal = 0;
            mOptions.fecEnable = 0;
            mOptions.downFecRate = 30;
            mOptions.audioPlay = OUTSIDE;
            mOptions.forceLogin = 0;
        }

        /**
         * 设置DeviceID.
         *
         * @param deviceId DeviceID
         * @return Builder本身.
         */
        public Builder deviceId(String deviceId) {
            mOptions.deviceId = deviceId;
            return this;
        }

        /**
         * 设置DeviceName.
         *
         * @param deviceName DeviceName
         * @return Builder本身.
         */
        public Builder deviceName(String deviceName) {
            mOptions.deviceName = deviceName;
            return this;
        }

        /**
         * 设置设备提供码流路数.
         *
         * @param deviceStreams 码流路数.
         * @return Builder本身.
         */
        public Builder deviceStreams(int deviceStreams) {
            mOptions.deviceStreams = deviceStreams;
            return this;
        }

        /**
         * 设置服务类型.
         * {@link TrroOptions#CLOUD_MOD_PUBLIC} 公有云服务接口;
         * {@link TrroOptions#CLOUD_MOD_PRIVATE} 私有云服务接口;
         *
         * @param cloudMode 服务类型.
         * @return Builder本身.
         */
        public Builder cloudMode(String cloudMode) {
            // Stored without checking against the CLOUD_MOD_* constants.
            mOptions.cloudMode = cloudMode;
            return this;
        }

        /**
         * 设置ProjectID.
         *
         * @param projectId ProjectID
         * @return Builder的自身.
         */
        public Builder projectid(String projectId) {
            mOptions.projectid = projectId;
            return this;
        }

        /**
         * 设置密码.
         *
         * @param password 密码
         * @return Builder的自身.
         */
        public Builder password(String password) {
            mOptions.password = password;
            return this;
        }

        /**
         * 设置码流.
         *
         * @param streamsConfigs 码流配置列表.
         * @return Builder的自身.
         */
        public Builder streamConfigs(StreamsConfig[] streamsConfigs) {
            // Keeps the caller's array reference, so later edits to that array are seen by these
            // options.
            mOptions.streamsConfigs = streamsConfigs;
            return this;
        }

        /**
         * 设置日志开关.
         *
         * @param enable 是否开启
         * @return Builder的自身.
         */
        public Builder logEnable(int enable) {
            // Any int is stored; isLogEnable hands it back unchanged.
            mOptions.logEnable = enable;
            return this;
        }

        /**
         * 设置允许最多登陆操作端数量.
         *
         * @param maxStreams 最多登陆操作端数量
         * @return Builder的自身.
         */
        public Builder setMaxStreams(int maxStreams) {
            mOptions.maxStreams = maxStreams;
            return this;
        }

        /**
         * 设置交互协议.
         *
         * @param sdkMode 交互协议.
         * @return Builder的自身.
         */
        public Builder setSdkMode(String sdkMode) {
            mOptions.sdkMode = sdkMode;
            return this;
        }

        /**
         * 设置信令ip.
         *
         * @param ip IP地址.
         * @return Builder的自身.
         */
        public Builder serverIp(String ip) {
            mOptions.serverIp = ip;
            return this;
        }

        /**
         * 设置信令port.
         *
         * @param port 端口地址.
         * @return Builder的自身.
         */
        public Builder serverPort(int port) {
            mOptions.serverPort = port;
            return this;
        }

        /**
         * 设置rtc信令ip.
         *
         * @param ip rtc信令ip地址.
         * @return Builder的自身.
         */
        public Builder rtcServerIp(String ip) {
            mOptions.rtcServerIp = ip;
            return this;
        }

        /**
         * 设置rtc信令port.
         *
         * @param port rtc端口地址.
         * @return Builder的自身.
         */
        public Builder rtcServerPort(int port) {
            mOptions.rtcServerPort = port;
            return this;
        }

        /**
         * 设置是否使用音频.
         *
         * @param enable 是否使用音频.
         * @return Builder的自身.
         */
        public Builder audioEnable(int enable) {
            mOptions.audioEnable = enable;
            return this;
        }

        /**
         * 设置是否接收音频.
         *
         * @param enable 是否接收.
         * @return Builder的自身.
         */
        public Builder audioReceive(int enable) {
            mOptions.audioReceive = enable;
            return this;
        }

        /**
         * 设置音频模式.
         *
         * @param enable 音频模式.
         * @return Builder的自身.
         */
        public Builder audioExternal(int enable) {
            mOptions.audioExternal = enable;
            return this;
        }

        /**
         * 设置音频播放方式.
         *
         * @param option 音频选项.
         * @return Builder的自身.
         */
        public Builder audioPlay(String option) {
            mOptions.audioPlay = option;
            return this;
        }

        /**
         * 是否启用FEC, 0不启用, 1启用. 默认为0.
         */
        public Builder fecEnable(int enable) {
            // Expects FEC_DISABLE or FEC_ENABLE, but any int is stored as given.
            mOptions.fecEnable = enable;
            return this;
        }

        /**
         * 设置FEC比例. 默认为30.
         */
        public Builder downFecRate(int rate) {
            mOptions.downFecRate = rate;
            return this;
        }

        /**
         * 日志文件路径.
         *
         * @param path 路径.
         * @return Builder的自身.
         */
        public Builder filePath(String path) {
            mOptions.filePath = path;
            return this;
        }

        /**
         * 设置最大日志存储量.
         *
         * @param maxSize 存储最大日志量.
         * @return Builder的自身.
         */
        public Builder logFileMaxSize(int maxSize) {
            // Overrides the field initializer of 1000, which the Builder constructor does not
            // reset.
            mOptions.logFileMaxSize = maxSize;
            return this;
        }

        /**
         * 设置日志丢弃大小.
         *
         * @param cutSize 丢弃大小.
         * @return Builder的自身.
         */
        public Builder logFileCutSize(int cutSize) {
            mOptions.logFileCutSize = cutSize;
            return this;
        }

        /**
         * 设置日志是否压缩.
         *
         * @param enable 是否压缩.
         * @return Builder的自身.
         */
        public Builder logZipEnable(int enable) {
            mOptions.logZipEnable = enable;
            return this;
        }

        /**
         * Overrides the field default of 1; the Builder constructor does not touch useLocalConf.
         */
        public Builder useLocalConf(int useLocalConf) {
            mOptions.useLocalConf = useLocalConf;
            return this;
        }

        /**
         * 设置是否强制登录.
         *
         * @param enable 是否强制登录.
         * 0: 不强制登录.
         * 1: 强制登录.
         * @return Builder的自身.
         */
        public Builder forceLogin(int enable) {
            mOptions.forceLogin = enable;
            return this;
        }

        /**
         * 添加扩展字段.
         *
         * @return Builder的自身.
         */
        public Builder putValue(String key, Object value) {
            // Backed by a HashMap, so putting an existing key replaces its earlier value, and null
            // keys or values are accepted.
            mOptions.extendedProperties.put(key, value);
            return this;
        }

        /**
         * 构建TrroOptions对象.
         */
        public TrroOptions build() {
            // Checks nothing and returns the same instance on every call, so setter calls made
            // later also change options already built.
            return mOptions;
        }
    }

    /**
     * 该项目权限.
     */
    public static class TrroPermission {
        /**
         * Permission levels kept as plain static int fields, with guest at 0 and master at 1.
         */
        public static int kPermissionGuest = 0;
        public static int kPermissionMaster = 1;
    }
}
