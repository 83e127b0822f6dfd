/*
 * Opens a Camera2 device and streams its preview either into a GL texture that an encoder reads
 * or, when no encoder is set, into an ImageReader whose YUV_420_888 frames go to a weakly held
 * callback. setPreviewView adds a GL or texture view, and when that view's surface becomes
 * available its listener stores the preview surface and calls startCapture. startCapture closes
 * any earlier session, starts the handler threads, picks a preview size and opens the camera, and
 * the open callback then builds the capture session in takePreview. previewSize and viewSize are
 * static fields inherited from CameraConfig, so every instance shares them.
 */
package com.tencent.trro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.tencent.trro.rtmp.ui.TXCloudVideoView;
import com.tencent.trro.util.TXLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraCapturer extends CameraConfig {

    public final Context context;
    public String cameraId;
    public final CameraManager cameraManager;
    public Handler mainHandler;
    public Handler cameraHandler;
    public HandlerThread cameraThread;
    public HandlerThread cameraHandlerThread;
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    /**
     * Held weakly so the capturer does not keep the listener alive; once it is collected,
     * imageListener finds null and skips the frame but still closes the image.
     */
    public WeakReference<YuvFrameListener> callbackRef;
    public ImageReader imageReader;
    public int cameraFacing;
    public List<Size> outputSizes;
    public TXCloudVideoView previewView;
    public Surface previewSurface;
    public SurfaceTexture previewTexture;
    public int renderRotation;
    public VideoEngine encoder;

    public CameraCapturer(Context context, YuvFrameListener callback) {
        this.context = context;
        callbackRef = new WeakReference<>(callback);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraUtils.init(context);
    }

    public void setEncoder(VideoEngine encoder) {
        this.encoder = encoder;
    }

    public void setCameraFacing(int id) {
        cameraFacing = id;
    }

    /**
     * The caller must already hold the camera permission, because the lint check for openCamera
     * further down the chain is suppressed.
     */
    @SuppressLint("MissingPermission")
    public void startCapture() {
        TXLogger.i("CameraCapturer", "startCapture:" + cameraFacing);
        try {
            // Closing first makes a repeated start replace the session, device, threads and reader
            // instead of leaking them. initCamera must run before chooseBestPreviewSize, which
            // ends in createPreviewSession and needs outputSizes, the handlers and cameraThread's
            // looper.
            stopCapture();
            initCamera();
            chooseBestPreviewSize();

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * The camera id is fixed from the current cameraFacing here. With a view, capture starts later
     * from the view's surface callback; with null, it starts at once.
     */
    public void setPreviewView(TXCloudVideoView view) {
        previewView = view;
        selectCameraId();
        if (view != null) {
            if (encoder != null) {
                startGLPreview(view);
            } else {
                startTexturePreview(view);
            }

        } else {
            startCapture();
        }
    }

    public void setPreviewSurface(Surface surface) {
        previewSurface = surface;
    }

    /**
     * Releases in a fixed order: session, device, camera thread, image thread, reader. join waits
     * for the image thread to end, so no frame callback is running when the reader is closed. Any
     * exception, including an interrupted join, skips the remaining steps and is only printed.
     */
    public void stopCapture() {
        try {
            TXLogger.i("CameraCapturer", "stopCapture");
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (cameraHandlerThread != null) {
                cameraHandlerThread.quitSafely();
                cameraHandlerThread = null;
            }
            if (cameraThread != null) {
                cameraThread.quitSafely();
                cameraThread.join();
                cameraThread = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initCamera() {
        TXLogger.i("CameraCapturer", "initCamera");
        selectCameraId();
        // "Camera" runs session callbacks and the repeating request, while "CameraCapturer"
        // delivers ImageReader frames. Device state callbacks use the main looper.
        cameraHandlerThread = new HandlerThread("Camera");
        cameraThread = new HandlerThread("CameraCapturer");
        cameraHandlerThread.start();
        cameraThread.start();
        cameraHandler = new Handler(cameraHandlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        outputSizes = CameraUtils.getInstance().getSupportedSizes(cameraId, SurfaceTexture.class);
        TXLogger.i("CameraCapturer", "outputSizes:" + outputSizes);
    }

    public final void selectCameraId() {
        cameraId = CameraUtils.getInstance().getCameraId(cameraFacing);
    }


    /**
     * Picks previewSize from the supported sizes using the static viewSize. Example: a 1000x1000
     * view with outputs 1280x720, 640x480 and 320x240 matches no ratio exactly. 640x480 has the
     * closest ratio, and 320x240 ties without replacing it because the test is strict. Its area of
     * 307200 exceeds 230400, so case 2 applies. With outputs 320x240 and 1280x720 only, 320x240 is
     * closest but too small. Case 3 then picks 1280x720, whose area difference is 78400 against
     * 923200. An empty list leaves the previous previewSize in place.
     */
    public final void chooseBestPreviewSize() throws CameraAccessException {
        List<Size> bigEnough = new ArrayList<>();
        int width = viewSize.getWidth();
        int height = viewSize.getHeight();

        // Exact float equality is enough for case 1 because sizes with the same reduced ratio give
        // the same rounded quotient; 1920x1080 and 1280x720 both give 16/9.
        float ratio = width / (height * 1.0f);
        TXLogger.i("CameraCapturer", "updateCameraPreview view width:" + width + " view height:" + height + " ratio:" + ratio);

        if (outputSizes == null) {
            TXLogger.w("CameraCapturer", "camera outputsize is null");
            previewSize = viewSize;
            createPreviewSession();
            return;
        }
        for (int i = 0; i < outputSizes.size(); i++) {
            float outputRatio = (float) outputSizes.get(i).getWidth() / outputSizes.get(i).getHeight();
            if (outputRatio == ratio) {
                bigEnough.add(outputSizes.get(i));
            }
        }
        //1、选取宽高比例等于view的最大尺寸
        //2、否则找出与view宽高比例最近的，且面积大于640x360
        //3、否则找出面积与view最近的
        if (!bigEnough.isEmpty()) {
            // The largest by CameraUtils.SizeComparator among the sizes whose ratio matches
            // exactly.
            previewSize = Collections.max(bigEnough, new CameraUtils.SizeComparator());
            if (previewView != null){
                previewView.setAspectRation(previewSize.getWidth(), previewSize.getHeight());
            }
            TXLogger.i("CameraCapturer", "case1 previewSize:" + previewSize);
            createPreviewSession();
            return;
        } else {
            bigEnough.clear();
            float viewRatio = 0;
            float selectRatio = Float.MAX_VALUE;
            for (int i = 0; i < outputSizes.size(); i++) {
                viewRatio = (float) outputSizes.get(i).getWidth() / outputSizes.get(i).getHeight();
                if (Math.abs(viewRatio - ratio) < selectRatio) {
                    selectRatio = Math.abs(viewRatio - ratio);
                    previewSize = outputSizes.get(i);
                }
            }
            // The long cast keeps large sizes from overflowing. 640*360 is 230400, so exactly
            // 640x360 falls through to case 3.
            if ((long) previewSize.getWidth() * previewSize.getHeight() > 640 * 360) {
                if (previewView != null){
                    previewView.setAspectRation(previewSize.getWidth(), previewSize.getHeight());
                }
                TXLogger.i("CameraCapturer", "case2 previewSize:" + previewSize);
                createPreviewSession();
                return;
            } else {
                long viewArea = (long) width * height;
                long areaSub = Long.MAX_VALUE;
                for (int i = 0; i < outputSizes.size(); i++) {
                    long outputArea = (long) outputSizes.get(i).getWidth() * outputSizes.get(i).getHeight();
                    if (Math.abs(outputArea - viewArea) < areaSub) {
                        areaSub = Math.abs(outputArea - viewArea);
                        previewSize = outputSizes.get(i);
                    }
                }
                if (previewView != null){
                    previewView.setAspectRation(previewSize.getWidth(), previewSize.getHeight());
                }
                TXLogger.i("CameraCapturer", "case3 previewSize:" + previewSize);
                createPreviewSession();
                return;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void createPreviewSession() throws CameraAccessException {
        if (encoder != null) {
            encoder.release();
            encoder.startPreview();
        } else {
            TXLogger.d("CameraCapturer", "createPreviewSession: use software encoder");
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageListener, new Handler(cameraThread.getLooper()));
        }
        if (previewView != null){
            previewView.configureTransform(previewView.getWidth(), previewView.getHeight());
        }
        cameraManager.openCamera(cameraId, stateCallback, mainHandler);
    }

    public final void updateRenderRotation() {
        int sensorOrientation = CameraUtils.getSensorOrientation(context, cameraId);
        renderRotation = CameraUtils.getRenderRotation(context, sensorOrientation);
        TXLogger.d("CameraCapturer", "updateRenderRotation: " + renderRotation + "," + sensorOrientation);
    }

    /**
     * A successful open stores the device and builds the session. A disconnect or error closes the
     * device and tears everything down, so a later start has to come from startCapture again.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            TXLogger.i("CameraCapturer", "onOpened");
            cameraDevice = camera;
            takePreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            stopCapture();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            stopCapture();
        }
    };

    /**
     * onSurfaceAvailable is reached from the renderer's onSurfaceCreated on the GL thread, so
     * eglGetCurrentContext there returns the preview's GL context for the encoder to share.
     * onSurfaceStateChanged fires on every drawn frame and passes the updated texture to the
     * encoder.
     */
    public final void startGLPreview(TXCloudVideoView view) {
        final VideoGLSurfaceView glView = new VideoGLSurfaceView(view.getViewContext());
        glView.setRotation(rotation);
        glView.setSurfaceListener(new LocalSurfaceListener() {
            @Override
            public void onSurfaceAvailable(SurfaceTexture texture) {
                if (encoder != null) {
                    encoder.setEglContext(EGL14.eglGetCurrentContext());
                }
                previewTexture = texture;
                setPreviewSurface(new Surface(texture));
                startCapture();

            }

            @Override
            public void onSurfaceSizeChanged(SurfaceTexture texture, int width, int height) {
                previewTexture = texture;
                updateRenderRotation();
                glView.setRenderRotation(renderRotation);
            }

            @Override
            public void onSurfaceDestroyed(SurfaceTexture texture) {
                stopCapture();
                previewTexture = null;
            }

            @Override
            public void onSurfaceStateChanged(SurfaceTexture texture, int textureId) {
                if (encoder != null) {
                    encoder.setSurface(textureId, texture, renderRotation);
                }
            }
        });
        view.addVideoView(glView);
    }

    /**
     * This path never sets previewTexture, so takePreview sizes the buffer through the preview
     * view instead of the portrait check.
     */
    public final void startTexturePreview(TXCloudVideoView view) {
        LocalSurfaceView textureView = new LocalSurfaceView(view.getViewContext());
        textureView.setSurfaceListener(new LocalSurfaceListener() {
            @Override
            public void onSurfaceAvailable(SurfaceTexture texture) {
                Surface surface = new Surface(texture);
                setPreviewSurface(surface);
                startCapture();
            }

            @Override
            public void onSurfaceSizeChanged(SurfaceTexture texture, int width, int height) {

            }

            @Override
            public void onSurfaceDestroyed(SurfaceTexture texture) {
                stopCapture();
            }

            @Override
            public void onSurfaceStateChanged(SurfaceTexture texture, int textureId) {

            }
        });
        view.addVideoView(textureView);
    }


    public final void takePreview() {
        try {
            // Every surface added as a target must also be in the session's output list, so the
            // reader surface appears in both places in the software path.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            List<Surface> targets;

            if (imageReader != null) {
                builder.addTarget(imageReader.getSurface());
                targets = Arrays.asList(previewSurface, imageReader.getSurface());
            } else {
                targets = Arrays.asList(previewSurface);
            }


            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            TXLogger.i("CameraCapturer", "fpsRanges:" + Arrays.toString(fpsRanges));
            if (fpsRanges != null) {
                if (fpsRanges.length > 0) {
                    // Takes the last range the device lists; nothing here sorts the array.
                    Range<Integer> fpsRange = fpsRanges[fpsRanges.length - 1];
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }
            }


            if (previewTexture != null) {
                int sensorOrientation = CameraUtils.getSensorOrientation(context, cameraId);
                int displayRotation = DisplayHelper.getDisplayRotation(context);
                boolean isPortrait = CameraUtils.isPortraitMode(sensorOrientation, displayRotation, rotation);
                // In portrait the buffer gets swapped dimensions. Example: a 1280x720 previewSize
                // gives a 720x1280 buffer.
                if (isPortrait) {
                    TXLogger.d("CameraCapturer", "takePreview: portrait mod：" + viewSize.getWidth() + "," + viewSize.getHeight());
                    previewTexture.setDefaultBufferSize(previewSize.getHeight(), previewSize.getWidth());
                } else {
                    previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                }
            } else if (previewView != null) {
                // Assumes the preview view holds a texture view; without one, the outer catch takes
                // the failure.
                SurfaceTexture texture = previewView.getGLSurfaceView().getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    TXLogger.i("CameraCapturer", "onConfigured");
                    // stopCapture may have closed the device before configuration finished; the
                    // session is then not stored or started.
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // Focus and exposure modes are added only once the session exists, just
                        // before the repeating request is built.
                        builder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        CaptureRequest previewRequest = builder.build();
                        captureSession.setRepeatingRequest(previewRequest,
                                null, cameraHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(
                        @NonNull CameraCaptureSession session) {
                    Toast.makeText(context, "配置失败", Toast.LENGTH_SHORT).show();
                }
            }, cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The angle adds 90 for camera "0" or 270 for camera "1", plus 180 when enabled, plus
     * rotation; any other id leaves it at 0. Example: camera "0", rotation 90, enabled gives
     * (180+90+90)%360 = 0. The local renderRotation hides the field of the same name.
     */
    public final ImageReader.OnImageAvailableListener imageListener = imageReader -> {
        try {
            Image image = imageReader.acquireNextImage();
            int rotationAngle = 0;
            int renderRotation = enabled ? 180 : 0;
            if (cameraId.equals("0")) {
                rotationAngle = (renderRotation + rotation + 90) % 360;
            } else if (cameraId.equals("1")) {
                rotationAngle = (renderRotation + rotation + 270) % 360;
            }
            YuvFrameListener callback = callbackRef.get();
            if (callback != null) {
                // Passes the Y plane with its row stride, then the U and V buffers, which share
                // the row and pixel strides read from plane 1.
                callback.onYuvFrame(
                        image.getPlanes()[0].getBuffer(),
                        image.getPlanes()[0].getRowStride(),
                        image.getPlanes()[1].getBuffer(),
                        image.getPlanes()[2].getBuffer(),
                        image.getPlanes()[1].getRowStride(),
                        image.getPlanes()[1].getPixelStride(),
                        image.getWidth(),
                        image.getHeight(),
                        rotationAngle);
            }
            // Closing returns the slot to the reader, which holds at most two images.
            image.close();
        } catch (Exception e) {
            TXLogger.e("CameraCapturer", "ImageAvailableListener error", e);
        }
    };
}
