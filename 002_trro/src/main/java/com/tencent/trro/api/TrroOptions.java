package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class TrroOptions {
    public static final String OUTSIDE = "outside";
    public static final int CODEC_H264 = 0;
    public static final int CODEC_H265 = 1;
    public static final int CODEC_AV1 = 2;
    public static final String CLOUD_MOD_PUBLIC = "public";
    public static final String CLOUD_MOD_INTL = "public_intl";
    public static final String CLOUD_MOD_PRIVATE = "private";
    public static final int CAMERA_TYPE_FRONT = 0;
    public static final int CAMERA_TYPE_BACK = 1;
    public static final int CAMERA_TYPE_EXTERNAL = 2;
    /**
     * Audio flags are ints. The is... getters count only 1 as enabled, so any other value, such as
     * 2, reads as disabled.
     */
    public static final int AUDIO_ENABLE = 1;
    public static final int AUDIO_DISABLE = 0;
    /**
     * Values for StreamsConfig.protocol. The software encoder value is the same string as OUTSIDE.
     */
    public static final String PROTOCOL_HARDWARE_ENCODER = "outenc";
    public static final String PROTOCOL_SOFTWARE_ENCODER = "outside";
    /**
     * File name that initCertificate appends to the directory it is given.
     */
    private static final String CER_NAME = "device.pem";

    @SerializedName("device_id")
    @Expose
    String deviceId;
    @SerializedName("device_name")
    @Expose
    String deviceName;
    @SerializedName("device_streams")
    @Expose
    int deviceStreams;
    @SerializedName("cloud_mode")
    @Expose
    String cloudMode;
    @SerializedName("certificate")
    @Expose
    String certificate;
    @SerializedName("projectid")
    @Expose
    String projectid;
    @SerializedName("password")
    @Expose
    String password;
    @SerializedName("log_enable")
    @Expose
    int logEnable;
    @SerializedName("max_streams")
    @Expose
    int maxStreams;
    @SerializedName("sdk_mode")
    @Expose
    String sdkMode;
    @SerializedName("server_ip")
    @Expose
    String serverIp;
    @SerializedName("server_port")
    @Expose
    int serverPort;
    @SerializedName("rtc_server_ip")
    @Expose
    String rtcServerIp;
    @SerializedName("rtc_server_port")
    @Expose
    int rtcServerPort;
    @SerializedName("audio_enable")
    @Expose
    int audioEnable;
    @SerializedName("audio_external")
    @Expose
    int audioExternal;
    @SerializedName("audio_receive")
    @Expose
    int audioReceive;
    @SerializedName("audio_play")
    @Expose
    String audioPlay;
    @SerializedName("output_path")
    @Expose
    String outputPath;
    @SerializedName("file_path")
    @Expose
    String filePath;
    /**
     * Defaults to 1 on every instance, including instances not made by the Builder.
     */
    @SerializedName("use_local_conf")
    @Expose
    int useLocalConf = 1;
    @SerializedName("force_login")
    @Expose
    int forceLogin;
    /**
     * Null unless streamConfigs is called. No default stream config is added.
     */
    @SerializedName("streams_config")
    @Expose
    StreamsConfig[] streamsConfigs;

    /**
     * transient keeps Gson from writing these extra entries. Only the Builder creates the map, so
     * an instance made any other way returns null from getExtendedProperties.
     */
    private transient Map<String, Object> extendedProperties;

    public static String getCertificateFileName() {
        return CER_NAME;
    }

    /**
     * Maps a codec constant to its video MIME type. For example, CODEC_H265 (1) gives
     * "video/hevc". Any unknown value falls back to the H.264 type "video/avc".
     */
    public static String codec2MimeType(int codec) {
        switch (codec) {
            case TrroOptions.CODEC_H264:
                return "video/avc";
            case TrroOptions.CODEC_H265:
                return "video/hevc";
            case TrroOptions.CODEC_AV1:
                return "video/av01";

            default:
                return "video/avc";
        }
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

    public int isLogEnable() {
        return logEnable;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    public boolean isAudioEnable() {
        return audioEnable == AUDIO_ENABLE;
    }

    public boolean isAudioExternal() {
        return audioExternal == AUDIO_ENABLE;
    }

    public boolean isAudioReceive() {
        return audioReceive == AUDIO_ENABLE;
    }

    public Map<String, Object> getExtendedProperties() {
        return extendedProperties;
    }

    /**
     * Appends the file name with no separator, so path must end with one. "/data/certs/" gives
     * "/data/certs/device.pem", but "/data/certs" gives "/data/certsdevice.pem".
     */
    public void initCertificate(String path) {
        this.certificate = path + CER_NAME;
    }

    public void initOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setAudioExternal(int audioExternal) {
        this.audioExternal = audioExternal;
    }

    /**
     * Each Builder wraps one TrroOptions. build returns that same instance every time, so setters
     * called after build still change it.
     */
    public static class Builder {
        private TrroOptions mOptions;

        public Builder() {
            this.mOptions = new TrroOptions();
            // Created here so putValue never meets a null map.
            this.mOptions.extendedProperties = new HashMap<>();
            //init default
            this.mOptions.cloudMode = "public";
            this.mOptions.sdkMode = "server2";
            this.mOptions.audioPlay = "outside";

            this.mOptions.logEnable = 0;
            this.mOptions.deviceStreams = 1;
            this.mOptions.maxStreams = 1;
            this.mOptions.serverIp = null;
            this.mOptions.serverPort = 0;
            this.mOptions.rtcServerIp = null;
            this.mOptions.rtcServerPort = 0;
            this.mOptions.audioEnable = 0;
            this.mOptions.audioReceive = 1;
            this.mOptions.audioExternal = 0;
        }

        public Builder deviceId(String deviceId) {
            this.mOptions.deviceId = deviceId;
            return this;
        }

        public Builder deviceName(String deviceName) {
            this.mOptions.deviceName = deviceName;
            return this;
        }

        public Builder deviceStreams(int deviceStreams) {
            this.mOptions.deviceStreams = deviceStreams;
            return this;
        }

        public Builder cloudMode(String cloudMode) {
            this.mOptions.cloudMode = cloudMode;
            return this;
        }

        public Builder projectid(String projectid) {
            this.mOptions.projectid = projectid;
            return this;
        }

        public Builder password(String password) {
            this.mOptions.password = password;
            return this;
        }

        /**
         * Stores the array reference as given, so later changes to the caller's array show up
         * here.
         */
        public Builder streamConfigs(StreamsConfig[] streamsConfigs) {
            this.mOptions.streamsConfigs = streamsConfigs;
            return this;
        }

        public Builder logEnable(int logEnable) {
            this.mOptions.logEnable = logEnable;
            return this;
        }

        public Builder setMaxStreams(int maxStreams) {
            this.mOptions.maxStreams = maxStreams;
            return this;
        }

        public Builder setSdkMode(String sdkMode) {
            this.mOptions.sdkMode = sdkMode;
            return this;
        }

        public Builder serverIp(String serverIp) {
            this.mOptions.serverIp = serverIp;
            return this;
        }

        public Builder serverPort(int serverPort) {
            this.mOptions.serverPort = serverPort;
            return this;
        }

        public Builder rtcServerIp(String rtcServerIp) {
            this.mOptions.rtcServerIp = rtcServerIp;
            return this;
        }

        public Builder rtcServerPort(int rtcServerPort) {
            this.mOptions.rtcServerPort = rtcServerPort;
            return this;
        }

        public Builder audioEnable(int audioEnable) {
            this.mOptions.audioEnable = audioEnable;
            return this;
        }

        public Builder audioReceive(int audioReceive) {
            this.mOptions.audioReceive = audioReceive;
            return this;
        }

        public Builder audioExternal(int audioExternal) {
            this.mOptions.audioExternal = audioExternal;
            return this;
        }

        public Builder audioPlay(String audioPlay) {
            this.mOptions.audioPlay = audioPlay;
            return this;
        }

        public Builder filePath(String filePath) {
            this.mOptions.filePath = filePath;
            return this;
        }

        public Builder useLocalConf(int useLocalConf) {
            this.mOptions.useLocalConf = useLocalConf;
            return this;
        }

        public Builder forceLogin(int forceLogin) {
            this.mOptions.forceLogin = forceLogin;
            return this;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public Builder putValue(String key, Object value) {
            this.mOptions.extendedProperties.put(key, value);
            return this;
        }

        public TrroOptions build() {
            return this.mOptions;
        }
    }

    public static class StreamsConfig {
        @SerializedName("fps")
        @Expose
        int fps;
        @SerializedName("bps")
        @Expose
        int bps;
        @SerializedName("width")
        @Expose
        int width;
        @SerializedName("height")
        @Expose
        int height;
        @SerializedName("rotation")
        @Expose
        int rotation;
        @SerializedName("camera")
        @Expose
        int camera;
        @SerializedName("protocol")
        @Expose
        String protocol;
        @SerializedName("codec")
        @Expose
        int codec;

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

        @Override
        public String toString() {
            return "StreamsConfig{" +
                    "fps=" + fps +
                    ", bps=" + bps +
                    ", width=" + width +
                    ", height=" + height +
                    ", camera=" + camera +
                    ", protocol=" + protocol +
                    '}';
        }

        public static class Builder {
            private StreamsConfig mConfig;

            /**
             * Defaults are hardware encoder, 15 fps, 720x1280, camera 0 (front), codec 0 (H.264)
             * and no rotation. bps stays 0 unless set.
             */
            public Builder() {
                this.mConfig = new StreamsConfig();
                //default config
                this.mConfig.protocol = PROTOCOL_HARDWARE_ENCODER;
                this.mConfig.fps = 15;
                this.mConfig.width = 720;
                this.mConfig.height = 1280;
                this.mConfig.camera = 0;
                this.mConfig.rotation = 0;
                this.mConfig.codec = 0;
            }

            public Builder fps(int fps) {
                this.mConfig.fps = fps;
                return this;
            }

            public Builder bps(int bps) {
                this.mConfig.bps = bps;
                return this;
            }

            public Builder width(int width) {
                this.mConfig.width = width;
                return this;
            }

            public Builder height(int height) {
                this.mConfig.height = height;
                return this;
            }

            public Builder camera(int camera) {
                this.mConfig.camera = camera;
                return this;
            }

            public Builder protocol(String protocol) {
                this.mConfig.protocol = protocol;
                return this;
            }

            public Builder codec(int codec) {
                this.mConfig.codec = codec;
                return this;
            }

            public Builder rotation(int rotation) {
                this.mConfig.rotation = rotation;
                return this;
            }

            public StreamsConfig build() {
                return this.mConfig;
            }
        }
    }

    public static class TrroPermission {
        public static int kPermissionGuest = 0;
        public static int kPermissionMaster = 1;
    }
}
