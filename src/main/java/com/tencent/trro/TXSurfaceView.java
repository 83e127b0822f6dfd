/*
 * Sizes and places a SurfaceView to match a video aspect ratio, and forwards its surface lifecycle
 * to a SurfaceCallback. setAspectRatio stores the ratio and posts a layout request to the main
 * thread. onMeasure then shrinks or grows the view and shifts it by translation according to
 * fillMode. The SurfaceHolder callbacks pass the current Surface, with the gateway id, stream id
 * and connection value, to the weakly held callback. fillMode is read only during measurement, so
 * a value set by setFillMode takes effect on the next layout pass.
 */
package com.tencent.trro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class TXSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public String tag = "TXSurfaceView";
    /**
     * Zero in either ratio field means no ratio is known, and onMeasure then uses the parent's
     * offered sizes unchanged.
     */
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    /**
     * Last spec sizes seen by onMeasure; surfaceCreated reports these, and they are 0 if no
     * measurement has happened yet.
     */
    public int measuredWidth;
    public int measuredHeight;
    public int streamId;
    public Context context;
    public Size videoSize = new Size(640, 360);
    public Handler handler;
    public int fillMode;
    public int connFd;
    public String gwId;
    public WeakReference<SurfaceCallback> callback;
    public Surface surface;

    public TXSurfaceView(Context context) {
        this(context, null);
        this.context = context;
    }

    public TXSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The main-thread handler lets setAspectRatio be called from another thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public TXSurfaceView(Context context,String gwId, int streamId, int connfd, SurfaceCallback callback) {
        this(context);
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connfd;
        // Only this constructor registers the holder callback, so surface events reach a
        // SurfaceCallback only for views built through it.
        getHolder().addCallback(this);
        fillMode = 0;
        this.callback = new WeakReference<SurfaceCallback>(callback);
    }
    public void setAspectRatio(int width, int height) {
        // Sizes that are not positive, and a repeat of the current ratio, are ignored, so a stream
        // that reports the same size every frame triggers no relayout.
        if (width > 0 && height > 0) {
            if(width != this.ratioWidth || this.ratioHeight != height) {
                Logger.info(tag, "setAspectRation width:" + width + " height:" + height +
                        " connfds:" + connFd);
                this.ratioWidth = width;
                this.ratioHeight = height;
                videoSize = new Size(ratioWidth, ratioHeight);
                handler.post(this::requestLayout);
            }
        }
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getSize returns the spec size whatever the spec mode, so these are the sizes the parent
        // offers.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Logger.info(tag, "onMeasure width:" + measuredWidth + " height:" + measuredHeight +
                " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + fillMode +
                " connfd:" + connFd);
        if(ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        }  else {
            // The width the view would need at full height; for example, a 1920x1080 offer with
            // ratio 4:3 gives 1440.
            int compareWidth = measuredHeight * ratioWidth / ratioHeight;
            int finalWidth = measuredWidth;
            // Each mode sets only the offsets it needs, so those of an earlier mode are cleared.
            setTranslationX(0);
            setTranslationY(0);
            //按照取小边
            if(fillMode == 1) {
                //按照取小边
                try {
                    // Mode 1 fits the whole video inside the offer and centres it. For 1920x1080
                    // at 4:3, x is (1920-1440)/2 = 240 and the view measures 1440x1080. For
                    // 1080x1920 at 16:9, y is (1920-607)/2 = 656 and the view measures 1080x607.
                    if(measuredWidth > compareWidth) {
                        //x的偏移
                        int x = (measuredWidth - measuredHeight * ratioWidth / ratioHeight) / 2;
                        int y = 0;
                        Logger.info(tag, "X=" + x +",y=" + y);
                        setTranslationX(x);
                        setTranslationY(y);
                    } else {
                        //y的偏移
                        int y = (measuredHeight - measuredWidth * ratioHeight / ratioWidth) / 2;
                        int x = 0;
                        Logger.info(tag, "X=" + x +",y=" + y);
                        setTranslationX(x);
                        setTranslationY(y);

                    }
                    // once positioned, compare the video-aspect width against the view width
                    finalWidth = measuredHeight * ratioWidth / ratioHeight;
                    compareWidth = measuredWidth;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(fillMode == 3){
                //按照y轴填满
                try{
                    // Mode 3 fills the width and centres vertically. With 1920x1080 at 4:3 the
                    // height becomes 1440 and y is (1080-1440)/2 = -180, so the overflow is split
                    // evenly above and below.
                    int y = (measuredHeight - measuredWidth * ratioHeight / ratioWidth) / 2;
                    Logger.debug(tag, "y=" + y);
                    setTranslationY(y);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if(fillMode == 2){
                //按照x轴填满
                try {
                    // Mode 2 fills the height and centres horizontally. With 1080x1920 at 16:9 the
                    // width becomes 3413 and x is (1080-3413)/2 = -1166, which crops both sides
                    // equally.
                    int x = (measuredWidth - measuredHeight * ratioWidth / ratioHeight) / 2;
                    Logger.debug(tag, "x=" + x);
                    setTranslationX(x);
                }catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
            Logger.info(tag, "finalwidth=" + finalWidth +",compareWidth=" + compareWidth);
            if(fillMode == 1) {
                // finalWidth now holds the video width at full height and compareWidth holds the
                // offered width. So this test is true exactly when the video is too wide to fit at
                // full height, and the width is then kept.
                if (finalWidth > compareWidth) {
                    //y的偏移
                    setMeasuredDimension(measuredWidth, measuredWidth * ratioHeight / ratioWidth);
                } else {
                    //x的偏移
                    setMeasuredDimension(measuredHeight * ratioWidth / ratioHeight, measuredHeight);
                }
            } else if(fillMode == 2){
                // Despite its name, this holds the width that keeps the ratio at full height.
                int finalHeight = measuredHeight * ratioWidth / ratioHeight;
                Logger.info(tag, "final:width=" + finalHeight +",height=" + measuredHeight);
                setMeasuredDimension(finalHeight, measuredHeight);
            }else if(fillMode == 3){
                int finalheight = measuredWidth * ratioHeight / ratioWidth;
                Logger.info(tag, "final:width=" + measuredWidth +",height=" + finalheight);
                setMeasuredDimension(measuredWidth, finalheight);
            }else {
                // Any other mode, 0 included, matches the longer side with no translation. A
                // 1920x1080 view with 4:3 measures 1920x1440.
                if (measuredWidth > compareWidth) {
                    //x的偏移
                    setMeasuredDimension(measuredWidth, measuredWidth * ratioHeight / ratioWidth);
                } else {
                    //y的偏移
                    setMeasuredDimension(measuredHeight * ratioWidth / ratioHeight, measuredHeight);
                }
            }

        }
    }

    public void setFillMode(int mode) {
        this.fillMode = mode;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Logger.info(tag, "surfaceCreated connfds:" + connFd + ",width=" + measuredWidth + ",height=" + measuredHeight);
        surface = holder.getSurface();
        SurfaceCallback cb = callback.get();
        if(cb != null) {
            // The callback gets the last measured spec sizes, not the surface's own size, which
            // arrives afterwards through surfaceChanged.
            cb.onSurfaceCreated(gwId, streamId, connFd, surface, measuredWidth, measuredHeight);
        }

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        Logger.info(tag, "surfaceChanged connfds:" + connFd + ",width=" + width + ",height=" + height);
        surface = holder.getSurface();
        SurfaceCallback cb = callback.get();
        if(cb != null) {
            cb.onSurfaceChanged(connFd, surface);
        }

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        Logger.info(tag, "surfaceDestroyed connfds:" + connFd);
        SurfaceCallback cb = callback.get();
        // Only the connection value is reported; the stored surface field is not cleared here.
        if(cb != null) {
            cb.onSurfaceDestroyed(connFd);
        }
    }

    public String getGwId() {
        return gwId;
    }

    public int getStreamId() {
        return streamId;
    }
}
