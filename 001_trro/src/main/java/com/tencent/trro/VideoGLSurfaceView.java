package com.tencent.trro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.trro.util.TXLogger;

/**
 * GLSurfaceView with a GLES 2 context that draws only when a new camera frame arrives, with an
 * optional fixed aspect ratio.
 */
public class VideoGLSurfaceView extends GLSurfaceView {
    public VideoGLRenderer renderer;
    public Context context;
    public Surface surface;
    public float aspectRatio = 0;

    public VideoGLSurfaceView(Context context) {
        this(context, null);
    }

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must come before setRenderer in initRenderer; GLSurfaceView takes the context version
        // when the renderer is set.
        setEGLContextClientVersion(2);
        initRenderer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView create");
        super.surfaceCreated(holder);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView surfaceChanged:" + w + "," + h);
        super.surfaceChanged(holder, format, w, h);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView surfaceDestroyed");
        super.surfaceDestroyed(holder);
        // Releases the renderer's SurfaceTexture and filter, which also tells the surface listener
        // the surface is gone.
        renderer.releaseRenderer();
        surface = null;
    }

    /**
     * The renderer is created in the constructor, so these setters work at any time after
     * construction.
     */
    public void setSurfaceListener(LocalSurfaceListener listener) {
        renderer.setSurfaceListener(listener);
    }

    public Surface getSurface() {
        return surface;
    }

    public void setPreviewSize(int width, int height) {
        TXLogger.d("GLSurfaceView", "setPreviewSize: " + width + "," + height + "," + getWidth()+","+getHeight());
        renderer.setPreviewSize(width, height);
    }

    public void setRotation(int rotation) {
        renderer.setRotation(rotation);
    }

    public void setRenderRotation(int rotation) {
        renderer.setRenderRotation(rotation);
    }

    /**
     * ratio is width divided by height; 0 or less keeps normal measuring.
     */
    public void setRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int newWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width, truncated to int. Example: 1080 wide at 16/9 gives 607.
            int newHeight = (int) (newWidth / aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }

    public final void initRenderer() {
        renderer = new VideoGLRenderer(context);
        this.setRenderer(renderer);
        // With WHEN_DIRTY, drawing is driven only by requestRender from the frame callback, which
        // may arrive off the GL thread.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.setFrameListener(new VideoGLRenderer.FrameListener() {
            @Override
            public void onFrameAvailable2() {
                requestRender();
            }
        });
    }
}
