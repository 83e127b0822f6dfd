/*
 * Capture settings inherited by CameraCapturer; previewSize and viewSize are static, so
 * setViewSize on any instance changes them everywhere.
 */
package com.tencent.trro;

import android.util.Size;

public class CameraConfig {
    public static Size previewSize = new Size(640, 360);
    public boolean enabled;
    public int rotation = 0;
    public static Size viewSize = new Size(640, 360);


    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setViewSize(int width, int height) {
        viewSize = new Size(width, height);
    }
}
