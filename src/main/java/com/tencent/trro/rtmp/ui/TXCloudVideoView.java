/*
 * Hosts the video render views of one remote stream inside a FrameLayout, holding at most one
 * AspectTextureView, one TXSurfaceView and one VideoGLSurfaceView at a time, each as its own
 * child. The addVideoView overloads swap a child in and removeVideoView drops them later on the UI
 * queue. Most setters forward to the first attached view in the order texture view, surface view,
 * GL view, so a texture view shadows the others whenever it is present. Fill mode is kept here,
 * while the TextureView choice is a flag shared by every instance.
 */
package com.tencent.trro.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.trro.AspectTextureView;
import com.tencent.trro.Logger;
import com.tencent.trro.TXSurfaceView;
import com.tencent.trro.VideoGLSurfaceView;

/**
 * 视频显示 VIEW
 */
public class TXCloudVideoView extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = "TXCloudVideoView";

    /**
     * Static, so calling useTextureView on any instance changes the value that isUseTextureView
     * reports for all of them; this class only stores and returns it.
     */
    private static boolean mUseTextureView = true;
    /**
     * Kept even while no child is attached, but addVideoView does not apply it to a child added
     * later, so setFillMode must be called again after a view is attached.
     */
    private int mFillMode;
    private Context mContext;
    private AspectTextureView mTextureView;
    private TXSurfaceView mSurfaceView;
    private VideoGLSurfaceView mTXGLSurfaceView;

    public TXCloudVideoView(@NonNull Context context) {
        this(context, null);
        mContext = context;
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mFillMode = 0;
    }

    public Context getViewContext() {
        return mContext;
    }

    public void addVideoView(TXSurfaceView videoView) {
        // Re-adding the child that is already held returns early, so the view is not detached and
        // reattached and its surface is not torn down.
        if (mSurfaceView == videoView) {
            return;
        }
        // The previous view of the same type is removed before the new one is added, which keeps
        // at most one child per type; views of the other two types are left attached.
        if (mSurfaceView != null) {
            this.removeView(mSurfaceView);
        }
        mSurfaceView = videoView;
        Logger.info(TAG, "addSurfaceView");
        this.addView(mSurfaceView);
    }

    public void addVideoView(AspectTextureView textureView) {
        if (mTextureView == textureView) {
            return;
        }
        if (mTextureView != null) {
            this.removeView(mTextureView);
        }
        mTextureView = textureView;
        Logger.info(TAG, "addTextureView");
        this.addView(mTextureView);
    }

    public void addVideoView(VideoGLSurfaceView videoGLSurfaceView) {
        if (mTXGLSurfaceView == videoGLSurfaceView) {
            return;
        }
        if (mTXGLSurfaceView != null) {
            this.removeView(mTXGLSurfaceView);
        }
        mTXGLSurfaceView = videoGLSurfaceView;
        Logger.info(TAG, "addTXGLSurfaceView");
        this.addView(mTXGLSurfaceView);
    }

    /**
     * Removal is posted to the view's message queue. The fields, and so the getters, keep
     * returning the old views until that runnable runs. Only the views present at this call are
     * removed, so one added in between stays. A child is detached only if this view is still its
     * parent, but the reference is always dropped.
     */
    public void removeVideoView() {
        final AspectTextureView textureView = mTextureView;
        final TXSurfaceView surfaceView = mSurfaceView;
        final VideoGLSurfaceView glSurfaceView = mTXGLSurfaceView;
        post(() -> {
            if (mTextureView != null && mTextureView == textureView) {
                if (mTextureView.getParent() == this) {
                    removeView(mTextureView);
                }
                mTextureView = null;
            }
            if (mSurfaceView != null && mSurfaceView == surfaceView) {
                if (mSurfaceView.getParent() == this) {
                    removeView(mSurfaceView);
                }
                mSurfaceView = null;
            }
            if (mTXGLSurfaceView != null && mTXGLSurfaceView == glSurfaceView) {
                if (mTXGLSurfaceView.getParent() == this) {
                    removeView(mTXGLSurfaceView);
                }
                mTXGLSurfaceView = null;
            }
        });
    }

    public TXSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Returns the texture view, not the VideoGLSurfaceView; getGLVideoView is the getter for that
     * one.
     */
    public AspectTextureView getGLSurfaceView() {
        return mTextureView;
    }

    public Surface getSurface() {
        // A texture view wins over a surface view, and a VideoGLSurfaceView alone yields null, so
        // callers must handle a null surface.
        if (mTextureView != null) {
            return mTextureView.getSurface();
        } else if (mSurfaceView != null) {
            return mSurfaceView.getHolder().getSurface();
        } else {
            return null;
        }

    }

    /**
     * 设置画面预期的长宽比/aspectRatio
     *
     * @param aspectWidth  长边
     * @param aspectHeight 短边
     */
    public void setAspectRation(int aspectWidth, int aspectHeight) {
        // Only the first attached view gets the ratio, but an attached GL view also gets
        // setPreviewSize. For example, with a texture view and a GL view both attached, a call
        // with 16 and 9 sets 16:9 on the texture view and a 16 by 9 preview size on the GL view.
        if (mTextureView != null) {
            mTextureView.setAspectRatio(aspectWidth, aspectHeight);
        } else if (mSurfaceView != null) {
            mSurfaceView.setAspectRatio(aspectWidth, aspectHeight);
        } else if (mTXGLSurfaceView != null) {
            mTXGLSurfaceView.setAspectRatio(aspectWidth, aspectHeight);
        }
        if (mTXGLSurfaceView != null) {
            mTXGLSurfaceView.setPreviewSize(aspectWidth, aspectHeight);
        }
    }

    public VideoGLSurfaceView getGLVideoView() {
        return mTXGLSurfaceView;
    }

    public void setViewRotation(int rotation) {
        // Rotation reaches the texture view and the GL view but never the TXSurfaceView.
        if (mTextureView != null) {
            mTextureView.setViewRotation(rotation);
        }
        if (mTXGLSurfaceView != null) {
            mTXGLSurfaceView.setRotation(rotation);
        }
    }

    /**
     * Mirror mode and configureTransform reach only the texture view. They are never forwarded to
     * the VideoGLSurfaceView.
     */
    public void setViewMirror(int mode) {
        if (mTextureView != null) {
            mTextureView.setViewMirror(mode);
        }
    }

    public void configureTransform(int width, int height) {
        if (mTextureView != null) {
            mTextureView.configureTransform(width, height);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layout is logged on every pass before updateVideoViewSize, which has an empty body
        // here, so the children keep the size FrameLayout gives them.
        super.onLayout(changed, left, top, right, bottom);
        Logger.info(TAG, String.format("onLayout:%d,%d,%d,%d", left, top, right, bottom));
        updateVideoViewSize();
    }

    public void updateVideoViewSize() {
    }

    /**
     * 选择视频渲染模式，TextureView or SurfaceView
     *
     * @param enable true：选择 TextureView 渲染 false：选择 SurfaceView 渲染
     */
    public void useTextureView(boolean enable) {
        mUseTextureView = enable;
    }

    public boolean isUseTextureView() {
        return mUseTextureView;
    }


    /**
     * 获取显示模式
     *
     * @return 显示模式
     */
    public int getFillMode() {
        return mFillMode;
    }

    /**
     * 设置显示模式
     *
     * @param mode 显示模式
     */
    public void setFillMode(int mode) {
        // Same chain as setAspectRation: only the first attached view gets the mode, and a
        // shadowed view keeps its old one.
        mFillMode = mode;
        if (mTextureView != null) {
            mTextureView.setFillMode(mode);
        } else if (mSurfaceView != null) {
            mSurfaceView.setFillMode(mode);
        } else if (mTXGLSurfaceView != null) {
            mTXGLSurfaceView.setFillMode(mode);
        }
    }

    public String createSnapShot(String imageDir) {
        Logger.info(TAG, "createSnapShot");
        // A TXSurfaceView cannot take a snapshot, so with only that view attached the empty string
        // comes back, just as with no view at all.
        if (mTextureView != null) {
            return mTextureView.takeSnapshot(imageDir);
        } else if (mTXGLSurfaceView != null) {
            return mTXGLSurfaceView.saveSnapshot(imageDir);
        }
        return "";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so it is passed on to the next
        // handler.
        return false;
    }
}
