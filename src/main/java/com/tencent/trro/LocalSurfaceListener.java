package com.tencent.trro;

import android.graphics.SurfaceTexture;

/**
 * TRRO SDK的本地画面SURFACE状态监听器
 */
public interface LocalSurfaceListener {

    /**
     * SURFACE可用
     */
    void onSurfaceAvailable(SurfaceTexture surface);

    /**
     * SURFACE销毁
     */
    void onSurfaceDestroyed(SurfaceTexture surface);

    /**
     * SURFACE大小改变
     */
    void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height);

    /**
     * SURFACE状态改变
     */
    void onSurfaceStateChanged(SurfaceTexture surface, int textureId);
}
