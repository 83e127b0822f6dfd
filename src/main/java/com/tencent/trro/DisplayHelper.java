/*
 * Maps the default display's Surface rotation constant to degrees; CameraUtils.getRenderRotation
 * subtracts this value from the sensor orientation.
 */
package com.tencent.trro;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 屏幕方向
 */
public class DisplayHelper {

    /**
     * 默认屏幕的旋转角度: 0、90、180、270
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Surface.ROTATION_0 and any other value map to 0.
            default:
                return 0;
        }
    }
}
