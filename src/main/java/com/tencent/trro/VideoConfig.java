/*
 * Mutable video parameters defaulting to 720x1280, 15 fps, 3000 kbps and encodeType 0.
 */
package com.tencent.trro;

/**
 * 视频参数设置
 */
public class VideoConfig {
    public int width = 720;
    public int height = 1280;
    public int fps = 15;
    public int bitrateKbps = 3000;
    public int encodeType = 0;
    public String url;
    public String mimeType;
    public int bps;
    public int rotation;
}
