/*
 * Sizes a TextureView to a requested aspect ratio and rotates or mirrors its content through a
 * transform matrix. setAspectRatio stores the ratio and the buffer size, then posts requestLayout
 * so that onMeasure reruns and records the fitted size in viewWidth and viewHeight.
 * onSurfaceTextureSizeChanged replaces that size with the texture's size and reapplies the
 * transform. setViewRotation and setViewMirror store their value and call configureTransform at
 * once with the last recorded size. Subclasses provide getSurface and the remaining
 * SurfaceTextureListener callbacks.
 */
package com.tencent.trro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.trro.util.TXLogger;

/**
 * Trro SDK的EGL抽象SURFACEVIEW
 */
public abstract class EglBaseSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    public String logTag = "TXEGLBaseSurfaceView";

    public Size previewSize = new Size(640, 360);

    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public int viewWidth;
    public int viewHeight;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int rotation = 0;
    public int mirrorType = 0;
    public int mFillMode = 0;

    public Surface surface;

    /**
     * 设置预览的宽高比
     */
    public void setAspectRatio(int width, int height) {
        TXLogger.i(logTag, "setAspectRation width:" + width + " height:" + height);
        // Zero is accepted and turns aspect fitting off in onMeasure; the buffer size for
        // configureTransform is then kept.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width or height can not be negative.");
        }
        // The context must be an Activity, or this cast throws ClassCastException.
        int displayRotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getOrientation();
        // At rotation 0 or 180 the ratio is stored swapped, so 640x360 gives ratioWidth 360 and
        // ratioHeight 640.
        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            ratioWidth = height;
            ratioHeight = width;
        } else {
            ratioWidth = width;
            ratioHeight = height;
        }
        if (width > 0 && height > 0) {
            previewSize = new Size(width, height);
        }

        // Posting makes the relayout run on the main thread, whichever thread calls this.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public EglBaseSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        TXLogger.i(logTag, "onMeasure width:" + viewWidth + " height:" + viewHeight + " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + mFillMode);

        // A zero ratio, which is the default, takes the full spec size.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            // 比较视图宽度与按宽高比换算出的宽度，决定以宽或以高为基准
            int widthRatio = viewHeight * ratioWidth / ratioHeight;
            int heightRatio = viewWidth;
            // Mode 1 swaps the two compared values, so the other branch wins. For a 1080x1080 view
            // and a ratio of 360:640, mode 0 measures 1080x1920 and mode 1 measures 607x1080.
            if (mFillMode == 1) {
                widthRatio = viewWidth;
                heightRatio = viewHeight * ratioWidth / ratioHeight;
            }

            if (heightRatio > widthRatio) {
                int heightNew = viewWidth * ratioHeight / ratioWidth;
                setMeasuredDimension(viewWidth, heightNew);
            }
            else {
                int widthNew = viewHeight * ratioWidth / ratioHeight;
                setMeasuredDimension(widthNew, viewHeight);

            }
        }
        // setViewRotation and setViewMirror transform the size the view is laid out at.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TXLogger.i(logTag, "onSurfaceTextureSizeChanged");
        // The texture size overwrites the measured size that later setViewRotation and
        // setViewMirror calls use.
        viewWidth = width;
        viewHeight = height;
        configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Do nothing.
    }

    /**
     * 获取Surface
     */
    public abstract Surface getSurface();

    /**
     * 处理预览画面的旋转和镜像
     * @param viewWidth 视图宽
     * @param viewHeight 视图高
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        TXLogger.i(logTag, "configureTransform viewWidth:" + viewWidth + " viewHeight:" + viewHeight + " rotation:" + rotation + " mirrorType:" + mirrorType);
        // previewSize starts at 640x360 and setAspectRatio replaces it only with positive sizes,
        // so this return needs the public field to have been set to null.
        if (null == previewSize) {
            return;
        }

        Matrix matrix = new Matrix();
        // applyMirror runs before the post calls. At rotation 0 or 180 it seeds the matrix with
        // the flip that postRotate builds on. At 90 or 270 it flips the view itself instead,
        // because setRectToRect below replaces the matrix.
        applyMirror(matrix);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped for the buffer, so 640x360 gives a 360x640 rect, which the
        // 90/270 branch centres on the view.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The scale covers the view: a 1080x1920 view with a 640x360 preview gives max(5.33,
            // 1.69) = 5.33.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) rotates by -90 degrees and ROTATION_270 (3) rotates by 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        setTransform(matrix);

        TXLogger.i(logTag, "configureTransform complete");
    }

    /**
     * 设置预览画面的旋转
     * @param rotation 预览画面旋转方向，取值0、1、2、3
     */
    public void setViewRotation(int rotation) {
        this.rotation = rotation;
        configureTransform(viewWidth, viewHeight);
    }


    /**
     * 设置预览画面的镜像模式
     * @param mirrorType 0:镜像关闭 / 1:镜像开启
     */
    public void setViewMirror(int mirrorType) {
        this.mirrorType = mirrorType;
        configureTransform(viewWidth, viewHeight);
    }

    /**
     * 设置填充模式
     * @param mode 填充模式
     */
    public void setFillMode(int mode) {
        // The mode is only stored here; it takes effect at the next onMeasure, since nothing here
        // requests a layout.
        mFillMode = mode;
    }

    /**
     * The flip axis is getWidth()/2, the laid-out width, not the viewWidth passed to
     * configureTransform.
     */
    public final void applyMirror(Matrix matrix) {
        if (mirrorType == 1) {
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                setScaleX(-1);
            } else {
                setScaleX(1);
                matrix.setScale(-1, 1, this.getWidth() / 2, 0);
            }
        } else {
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                setScaleX(1);
            } else {
                setScaleX(1);
                matrix.setScale(1, 1);
            }
        }
    }
}
