/*
 * Holds one frame's pixel bytes with its width, height and timestamp.
 */
package com.tencent.trro;

/**
 * 帧数据
 */
public class FrameData {
    public int width;
    public int height;
    public long timestamp;
    public byte[] data;
};
