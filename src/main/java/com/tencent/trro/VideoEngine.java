package com.tencent.trro;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

/**
 * TRRO SDK的VideoEngine抽象接口
 */
public abstract class VideoEngine {

    /**
     * 设置视频相关参数
     *
     * @param config 参考{@link VideoConfig}
     */
    public abstract void setConfig(VideoConfig config);

    /**
     * 设置渲染平面
     *
     * @param platform 渲染平台
     * @param surface 显示渲染的SurfaceTexture
     * @param type 渲染平面类型
     */
    public abstract void setSurface(final int platform, final SurfaceTexture surface, int type);

    /**
     * 设置外部EGLContext
     *
     * @param glctx EGL渲染上下文
     */
    public abstract void setEglContext(final EGLContext glctx);

    /**
     * 事件监听
     *
     * @param listener 事件监听器
     */
    public abstract void setListener(AudioDataListener listener);

    /**
     * 开始预览
     */
    public abstract void startPreview();

    /**
     * 停止预览
     */
    public abstract void stopPreview();

    /** 暂停 */
    public abstract void pause();

    /** 设置终端的方向 */
    public abstract void setOrientation(int orientation);

    /** 释放资源 */
    public abstract void release();

    public abstract void applyEncodeInfo(int seq);

    public abstract void resetEncodeInfo();
}
