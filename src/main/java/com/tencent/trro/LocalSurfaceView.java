/*
 * Shows the local preview in a TextureView that registers itself as its own SurfaceTexture
 * listener. It forwards texture availability, destruction and size changes to an optional
 * LocalSurfaceListener. Each callback checks the listener for null, so events that arrive while no
 * listener is set are only logged or dropped. A size change first goes through the parent's
 * handling before the listener hears of it.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.util.TXLogger;

/**
 * TRRO SDK的EGL用于本地画面预览的SURFACEVIEW
 */
public class LocalSurfaceView extends AspectTextureView {
    public LocalSurfaceListener surfaceListener;

    public LocalSurfaceView(Context context) {
        super(context);
        super.logTag = "TXEGLLocalSurfaceView";
        super.fillMode = 0;
        // Registering in the constructor lets the view catch the first onSurfaceTextureAvailable.
        setSurfaceTextureListener(this);
    }

    @Override
    public Surface getSurface() {
        return super.surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TXLogger.i(super.logTag, "onSurfaceTextureAvailable");
        if (null != surfaceListener) {
            surfaceListener.onSurfaceAvailable(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TXLogger.i(super.logTag, "onSurfaceTextureDestroyed");
        if (null != surfaceListener) {
            surfaceListener.onSurfaceDestroyed(surface);
        }
        // The listener keeps no use for the SurfaceTexture, so TextureView releases it after this
        // call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The parent handles the new size first, so the listener sees the view already updated.
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (null != surfaceListener) {
            surfaceListener.onSurfaceSizeChanged(surface, width, height);
        }
    }

    /**
     * 设置Surface状态监听器
     * @param listener 监听器
     */
    public void setSurfaceListener(LocalSurfaceListener listener) {
        this.surfaceListener = listener;
    }
}
