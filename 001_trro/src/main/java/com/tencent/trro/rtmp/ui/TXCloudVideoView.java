package com.tencent.trro.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.trro.VideoGLSurfaceView;
import com.tencent.trro.EglBaseSurfaceView;
import com.tencent.trro.util.TXLogger;

/**
 * Holds at most one EglBaseSurfaceView and one VideoGLSurfaceView child. Setters forward only to
 * whichever of them is attached.
 */
public class TXCloudVideoView extends FrameLayout implements View.OnTouchListener {

    private static final String TAG = "TXCloudVideoView";
    private Context          mContext;
    private EglBaseSurfaceView mSurfaceView;
    private VideoGLSurfaceView mVideoGLSurfaceView;


    public TXCloudVideoView(@NonNull Context context) {
        this(context, null);
        mContext = context;
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public Context getViewContext() {
        return mContext;
    }

    /**
     * Replaces any earlier GL video view. Passing the instance already held does nothing, so it is
     * not removed and re-added.
     */
    public void addGLVideoView(VideoGLSurfaceView videoView) {
        if (mVideoGLSurfaceView == videoView) return;
        if (mVideoGLSurfaceView != null) {
            removeView(mVideoGLSurfaceView);
        }
        mVideoGLSurfaceView = videoView;
        TXLogger.i(TAG, "addVideoView");
        addView(mVideoGLSurfaceView);
    }

    /**
     * Same replace-once rule as addGLVideoView, applied to the EglBaseSurfaceView slot.
     */
    public void addVideoView(EglBaseSurfaceView videoView) {
        if (mSurfaceView == videoView) return;
        if (mSurfaceView != null) {
            removeView(mSurfaceView);
        }
        mSurfaceView = videoView;
        TXLogger.i(TAG, "addVideoView");
        addView(mSurfaceView);
    }

    /**
     * Clears only the EglBaseSurfaceView slot. An attached VideoGLSurfaceView stays in place.
     */
    public void removeVideoView() {
        if (mSurfaceView != null) {
            this.removeView(mSurfaceView);
            mSurfaceView = null;
        }
    }

    public EglBaseSurfaceView getGLSurfaceView() {
        return mSurfaceView;
    }

    public VideoGLSurfaceView getGLVideoView() {
        return mVideoGLSurfaceView;
    }

    /**
     * If both views are attached, the EglBaseSurfaceView surface is returned. Returns null when
     * neither is attached.
     */
    public Surface getSurface() {
        if (mSurfaceView != null) {
            return mSurfaceView.getSurface();
        } else if (mVideoGLSurfaceView != null) {
            return mVideoGLSurfaceView.getSurface();
        } else {
            return null;
        }
    }

    /**
     * Forwards to both views when both are attached, using each one's own sizing method.
     */
    public void setAspectRation(int width, int height) {
        if (mSurfaceView != null) {
            mSurfaceView.setAspectRatio(width, height);
        }
        if (mVideoGLSurfaceView != null) {
            mVideoGLSurfaceView.setPreviewSize(width, height);
        }
    }

    public void setViewRotation(int rotation) {
        if (mSurfaceView != null) {
            mSurfaceView.setViewRotation(rotation);
        }
        if (mVideoGLSurfaceView != null) {
            mVideoGLSurfaceView.setRotation(rotation);
        }
    }

    /**
     * Mirror mode, fill mode and configureTransform reach only the EglBaseSurfaceView. They are
     * never forwarded to the VideoGLSurfaceView.
     */
    public void setViewMirror(int mode) {
        if (mSurfaceView != null) {
            mSurfaceView.setViewMirror(mode);
        }
    }

    public void setFillMode(int fillMode) {
        if (mSurfaceView != null) {
            mSurfaceView.setFillMode(fillMode);
        }
    }

    public void configureTransform(int width, int height) {
        if (mSurfaceView != null) {
            mSurfaceView.configureTransform(width, height);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        TXLogger.i(TAG, "onLayout:%d,%d,%d,%d", left, top, right, bottom);
        updateVideoViewSize();
    }

    public void updateVideoViewSize() {
    }


    /**
     * Returning false leaves the touch unconsumed, so normal event handling continues.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
