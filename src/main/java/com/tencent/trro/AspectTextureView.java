/*
 * Shows a video stream in a TextureView sized to the stream's aspect ratio, with rotation,
 * mirroring and a fill mode applied. setAspectRatio and setFillMode store new values and post
 * requestLayout to the main looper. onMeasure then sizes the view, offsets it in fill mode 1, and
 * records the measured size in viewWidth and viewHeight. configureTransform builds the texture
 * matrix from rotation and mirrorType against that size, and is rerun by setViewRotation,
 * setViewMirror and onSurfaceTextureSizeChanged.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

public abstract class AspectTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    
    public String logTag = "TXEGLBaseSurfaceView";

    public Size videoSize = new Size(640, 360);
    
    public Surface surface;
    /**
     * Zero in either ratio field means no ratio is known yet, and onMeasure then takes the
     * parent's sizes as they are.
     */
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public int streamId;
    public int rotation;
    public int mirrorType;
    public int fillMode;
    public int connFds;
    public String gwId;
    
    /**
     * Bound to the main looper, so layout requests posted from any thread run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These hold the spec sizes during onMeasure, then the measured or surface size;
     * setViewRotation and setViewMirror build the transform from them.
     */
    public int viewWidth;
    public int viewHeight;

    public AspectTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        // Non-positive sizes are ignored so onMeasure never divides by a zero ratio, and an
        // unchanged ratio skips a redundant layout pass.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width == this.ratioWidth && this.ratioHeight == height) {
            return;
        }
        Logger.info(logTag,"setAspectRation width:"+width+" height:"+height+" connfds:"+this.connFds);
        this.ratioWidth = width;
        this.ratioHeight = height;
        this.videoSize = new Size(width,height);
        handler.post(this::requestLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.viewWidth = width;
        this.viewHeight = height;
        Logger.info(logTag,"onMeasure width:"+this.viewWidth+" height:"+this.viewHeight
            +" ratioW:"+this.ratioWidth+" ratioH:"+this.ratioHeight+" mFillMode:"+this.fillMode);
        if (0 == this.ratioWidth || 0 == this.ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Width that keeps the ratio at full view height, e.g. 1080 * 4 / 3 = 1440; integer
            // division truncates.
            int scaledWidth = this.viewHeight * this.ratioWidth / this.ratioHeight;
            // Only fill mode 1 offsets the view, so a centring left from it is cleared first.
            this.setTranslationX(0);
            this.setTranslationY(0);
            // fill mode 1: center the content and compare the sizes the other way round
            if (this.fillMode == 1) {
                try {
                    int paddingX;
                    int paddingY;
                    // A 1920x1080 view with ratio 4:3 gives paddingX = (1920 - 1440) / 2 = 240; a
                    // view narrower than the ratio gets paddingY instead.
                    if (width > scaledWidth) {
                        paddingX = (width - this.viewHeight * this.ratioWidth / this.ratioHeight) / 2;
                        paddingY = 0;
                    } else {
                        int nHeight = width * this.ratioHeight / this.ratioWidth;
                        paddingX = 0;
                        paddingY = (height - nHeight) / 2;
                    }
                    this.setTranslationX(paddingX);
                    this.setTranslationY(paddingY);
                    // After this swap the check below fits the content inside the view: for the
                    // 4:3 example 1440 > 1920 is false, so the view is measured 1440x1080 and
                    // shifted 240 right.
                    width = this.viewHeight * this.ratioWidth / this.ratioHeight;
                    scaledWidth = this.viewWidth;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Outside fill mode 1 the content covers the view: a 1920x1080 view with ratio 4:3 has
            // 1920 > 1440 and is measured 1920x1440, overflowing vertically.
            if (width > scaledWidth) {
                setMeasuredDimension(this.viewWidth, this.viewWidth * this.ratioHeight / this.ratioWidth);
            } else {
                setMeasuredDimension(this.viewHeight * this.ratioWidth / this.ratioHeight, this.viewHeight);
            }
        }
        // setViewRotation and setViewMirror transform the size the view is laid out at.
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
    }
    
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Keeps the size in step with the surface so later rotation or mirror changes use the
        // current dimensions.
        Logger.info(logTag,"onSurfaceTextureSizeChanged width:"+width+" height:"+height+" connfds:"+this.connFds);
        this.viewWidth = width;
        this.viewHeight = height;
        configureTransform(width,height);
    }

    public void configureTransform(int viewWidth, int viewHeight) {
        Logger.info(logTag,"configureTransform viewWidth:"+viewWidth+" viewHeight:"+viewHeight+" rotation:"+this.rotation+" mirrorType:"+this.mirrorType);
        if (this.videoSize == null) {
            return;
        }
        Matrix matrix = new Matrix();
        applyMirror(matrix);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Stream width and height are swapped here, matching a buffer turned a quarter turn.
        RectF bufferRect = new RectF(0, 0, videoSize.getHeight(), videoSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // The view rect is mapped onto the centred, swapped buffer rect and scaled by the larger
        // view-to-stream ratio, then rotated about the centre; ROTATION_90 (1) gives -90 degrees
        // and ROTATION_270 (3) gives +90.
        if (Surface.ROTATION_90 == this.rotation || Surface.ROTATION_270 == this.rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / videoSize.getHeight(), (float) viewWidth / videoSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (this.rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == this.rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        
        // For rotation 0 the matrix holds only what applyMirror set, identity or a horizontal
        // flip.
        this.setTransform(matrix);
        Logger.info(logTag,"configureTransform complete");
    }
    
    public abstract Surface getSurface();


    public void setViewRotation(int rotation) {
        this.rotation = rotation;
        // Reuses the last known view size, so a call before any measurement or surface sizing uses
        // zeros.
        configureTransform(viewWidth,viewHeight);
    }

    public void setViewMirror(int mirror) {
        this.mirrorType = mirror;
        configureTransform(viewWidth,viewHeight);
    }

    public void setFillMode(int fillMode) {
        // A repeated value skips the layout pass; a new value takes effect in the next onMeasure
        // on the main thread.
        if (this.fillMode == fillMode) {
            return;
        }
        this.fillMode = fillMode;
        handler.post(this::requestLayout);
    }

    public String getGwId() {
        return this.gwId;
    }

    public int getStreamId() {
        return this.streamId;
    }

    public String takeSnapshot(String filePath) {
        // getBitmap copies the current texture content; saveSnapshot takes over the bitmap and
        // returns the saved path or an empty string.
        Bitmap bitmap = getBitmap();
        return PictureUtil.saveSnapshot(filePath, bitmap);
    }

    /**
     * For rotations 1 and 3 the flip goes on the view's scaleX, because setRectToRect in
     * configureTransform replaces the matrix. For rotations 0 and 2, setScale replaces the matrix
     * with a flip around x = getWidth()/2, and the view's own flip from a quarter turn is undone.
     */
    public final void applyMirror(Matrix matrix) {
        if (this.mirrorType == 1) {
            if (Surface.ROTATION_90 == this.rotation || Surface.ROTATION_270 == this.rotation) {
                this.setScaleX(-1);
            } else {
                this.setScaleX(1);
                matrix.setScale(-1, 1, this.getWidth() / 2, 0);
            }
        } else {
            if (Surface.ROTATION_90 == this.rotation || Surface.ROTATION_270 == this.rotation) {
                this.setScaleX(1);
            } else {
                this.setScaleX(1);
                matrix.setScale(1, 1);
            }
        }
    }
}
