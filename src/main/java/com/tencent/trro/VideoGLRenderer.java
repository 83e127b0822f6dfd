/*
 * Runs on a GLSurfaceView's GL thread. onSurfaceCreated builds the drawer and its texture, wraps
 * the texture in a SurfaceTexture and hands it to the surface listener. onSurfaceChanged reports
 * the new size and rebuilds the crop-and-rotate matrix. Each onDrawFrame latches the newest camera
 * frame, reports the texture id, then draws with the frame's transform.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tencent.trro.util.TXLogger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an external SurfaceTexture through GlDrawer inside a GLSurfaceView. Each new camera frame
 * calls frameListener so the view can request a redraw.
 */
public class VideoGLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public Context context;

    public int textureId;
    public GlDrawer filter;
    public SurfaceTexture surfaceTexture;
    public final float[] textureMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];

    /**
     * Used by updateViewport until setPreviewSize replaces them.
     */
    public int previewWidth = 720;
    public int previewHeight = 1280;

    public int rotation = 0;
    public int renderRotation = 0;
    public boolean initialized = false;


    public LocalSurfaceListener surfaceListener;
    public FrameListener frameListener;

    public interface FrameListener {
        void onFrameAvailable();
    }

    public VideoGLRenderer(Context context) {
        this.context = context;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setSurfaceListener(LocalSurfaceListener listener) {
        surfaceListener = listener;
    }

    /**
     * textureId must already come from filter.createTexture, which is why onSurfaceCreated calls
     * this afterwards. The listener therefore receives the texture on the GL thread.
     */
    public void createTexture() {
        TXLogger.i("VideoGLRender", "render createTexture");
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceAvailable(surfaceTexture);
        }
    }

    /**
     * Needs onSurfaceCreated to have run, since it dereferences surfaceTexture and filter. The
     * frame listener is detached first so no further redraws are requested, and the surface
     * listener hears of the destruction before the texture is released.
     */
    public void releaseRenderer() {
        TXLogger.i("VideoGLRender", "video render release");
        surfaceTexture.setOnFrameAvailableListener(null);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed(surfaceTexture);
        }
        surfaceTexture.release();
        filter.release();
        surfaceTexture = null;
        filter = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (frameListener != null) {
            frameListener.onFrameAvailable();
        }
    }


    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        TXLogger.d("VideoGLRender", "onSurfaceCreated");
        filter = new GlDrawer();
        Matrix.setIdentityM(projectionMatrix, 0);
        textureId = filter.createTexture();
        createTexture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        TXLogger.d("VideoGLRender", "onSurfaceChanged:w=%d,h=%d", width, height);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceSizeChanged(surfaceTexture, width, height);
        }
        updateViewport(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        if (surfaceTexture != null && filter != null) {
            // Latches the newest frame into textureId. The listener is told before drawing, so a
            // consumer such as the encoder sees the same frame that is drawn.
            surfaceTexture.updateTexImage();
            if (surfaceListener != null) {
                surfaceListener.onSurfaceStateChanged(surfaceTexture, textureId);
            }
            surfaceTexture.getTransformMatrix(textureMatrix);
            filter.draw(textureId, textureMatrix);
        } else {
            TXLogger.e("VideoGLRender", "surfaceTexture is null");
        }
    }

    /**
     * Does not rebuild the matrix; the new size takes effect at the next updateViewport.
     * setRotation and setRenderRotation work the same way.
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public void setRotation(int rotationAngle) {
        rotation = rotationAngle;
    }

    public void setRenderRotation(int angle) {
        renderRotation = angle;
    }

    /**
     * Center-crop scaling. Example: preview 720x1280 (ratio 0.5625) in a 1080x1080 view (ratio 1):
     * cropHeight = 720, scaleY = 1280/720 ≈ 1.78. projectionMatrix starts from identity on each
     * call, so a new size replaces the old scale and rotation.
     */
    public final void updateViewport(int width, int height) {
        Matrix.setIdentityM(projectionMatrix, 0);
        float scaleX = 1;
        float scaleY = 1;
        final double previewRatio = previewWidth * 1.0F / previewHeight;
        final double viewRatio = width * 1.0F / height;

        // A view wider than the preview stretches Y; otherwise X is stretched. Example: preview
        // 1280x720 in a 1080x1080 view gives cropWidth = 720 and scaleX ≈ 1.78.
        if (previewRatio < viewRatio) {
            double cropHeight = previewWidth / viewRatio;
            scaleY = (float) (previewHeight * 1.0F / cropHeight);
        } else {
            double cropWidth = previewHeight * viewRatio;
            scaleX = (float) (previewWidth * 1.0F / cropWidth);
        }
        Matrix.scaleM(projectionMatrix, 0, scaleX, scaleY, 1.0f);
        // Rotation is applied only when the sum is positive, so a zero or negative sum leaves just
        // the scale.
        int totalRotation = rotation + renderRotation;
        if (totalRotation > 0) {
            Matrix.rotateM(projectionMatrix, 0, totalRotation, 0.0f, 0.0f, 1.0f);
        }
        if (filter != null) {
            filter.setTexMatrix(projectionMatrix);
        } else {
            TXLogger.e("VideoGLRender", "surface filter is null");
        }
        TXLogger.d("VideoGLRender", "updateViewPort" +
                "|scaleX:" + scaleX + ",scaleY:" + scaleY +
                ",previewRatio:" + previewRatio + ",viewRatio:" + viewRatio +
                ",rotation:" + totalRotation + ",renderRotation:" + renderRotation);
    }
}
