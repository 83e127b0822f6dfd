package com.tencent.trro;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.tencent.trro.util.TXLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * camera2 查询: 摄像头选择、输出尺寸和方向
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static CameraUtils instance;

    public final CameraManager cameraManager;

    private CameraUtils(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static synchronized void init(Context context) {
        instance = new CameraUtils(context);
    }

    public static synchronized CameraUtils getInstance() {
        return instance;
    }

    /**
     * Output sizes of the camera for the given target class; null when the camera has no stream
     * configuration map or can't be read.
     */
    public List<Size> getSupportedSizes(String cameraId, Class<?> klass) {
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return null;
            }
            Size[] sizes = map.getOutputSizes(klass);
            return sizes == null ? null : Arrays.asList(sizes);
        } catch (CameraAccessException | RuntimeException e) {
            TXLogger.e(TAG, "getSupportedSizes failed", e);
            return null;
        }
    }

    /**
     * The first camera whose lens facing equals facing (TrroOptions' camera types have camera2's
     * LENS_FACING values), else the first camera; null without any camera.
     */
    public String getCameraId(int facing) {
        try {
            String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                Integer lensFacing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
            return ids.length > 0 ? ids[0] : null;
        } catch (CameraAccessException e) {
            TXLogger.e(TAG, "getCameraId failed", e);
            return null;
        }
    }

    public static int getSensorOrientation(Context context, String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            Integer orientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            return orientation == null ? 0 : orientation;
        } catch (CameraAccessException | RuntimeException e) {
            TXLogger.e(TAG, "getSensorOrientation failed", e);
            return 0;
        }
    }

    /**
     * Degrees the preview must turn so the sensor image stands upright on the current display.
     */
    public static int getRenderRotation(Context context, int sensorOrientation) {
        return (sensorOrientation - DisplayHelper.getDisplayRotation(context) + 360) % 360;
    }

    /**
     * True when the buffer's width and height are swapped on screen, i.e. the sensor, the display
     * and the extra rotation (all in degrees) add up to a quarter turn.
     */
    public static boolean isPortraitMode(int sensorOrientation, int displayRotation, int rotation) {
        int total = ((sensorOrientation - displayRotation + rotation) % 360 + 360) % 360;
        return total == 90 || total == 270;
    }

    public static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size a, Size b) {
            return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
        }
    }
}
