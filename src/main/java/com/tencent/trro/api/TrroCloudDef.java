/*
 * Holds shared data types; TRROAudioFrame is a plain mutable holder with public fields and no
 * checks.
 */
package com.tencent.trro.api;

/**
 * Trro SDK的公共数据定义
 */
public class TrroCloudDef {

    /**
     * 音频帧: PCM 数据及其声道数、采样率和采集时间（毫秒）
     */
    public static class TRROAudioFrame {
        public byte[] data;
        public int channel;
        public int sampleRate;
        public long timestamp;
    }
}
