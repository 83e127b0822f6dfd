/*
 * Renders decoded video with OpenGL ES 2.0 on a GLSurfaceView whose renderer owns a
 * SurfaceTexture, and exposes that texture to the video source and to a local listener. The
 * constructor sets the context version and installs the renderer. The renderer's callbacks wrap
 * the texture in a Surface for the SurfaceCallback, request a redraw for each incoming frame, and
 * pass on draw and size events. onMeasure sizes the view to the video ratio. captureFrame runs a
 * one-off render into an offscreen framebuffer on the GL thread and blocks the caller until a
 * Bitmap is read back or the wait limit passes.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

public class VideoGLSurfaceView extends GLSurfaceView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public int measuredWidth;
    public int measuredHeight;
    public int streamId;
    public Context context;
    public Size videoSize = new Size(640, 360);
    public Handler handler;
    public int fillMode;
    public VideoRenderer renderer;
    public int connFd;
    public String gwId;
    /**
     * Held directly, unlike the weak reference in the other views, and may be null; every use
     * checks it first.
     */
    public SurfaceCallback callback;
    public Surface surface;
    public float scale = 0.0f;
    public LocalSurfaceListener surfaceListener;

    public VideoGLSurfaceView(Context context) {
        // Passes no gateway id and a null callback, so only surfaceListener receives texture
        // events.
        this(context, null, 0, 0, null);
    }

    public VideoGLSurfaceView(Context context, String gwId, int streamId, int connfd, SurfaceCallback callback) {
        super(context, null);
        this.context = context;
        this.callback = callback;
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connfd;
        this.handler = new Handler(Looper.getMainLooper());

        // GLSurfaceView requires the client version to be set before setRenderer, which is why
        // this comes ahead of setupRenderer.
        setEGLContextClientVersion(2);
        setupRenderer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("GLSurfaceView", "VideoGLSurfaceView create");
        // super must run so GLSurfaceView's GL thread learns of the surface; the holder's Surface
        // is then stored for getSurface.
        super.surfaceCreated(holder);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Logger.info("GLSurfaceView", "VideoGLSurfaceView surfaceChanged:" + w + "," + h);
        super.surfaceChanged(holder, format, w, h);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("GLSurfaceView", "VideoGLSurfaceView surfaceDestroyed");
        super.surfaceDestroyed(holder);
        // The renderer is released after GLSurfaceView has handled the loss. Clearing surface
        // makes getSurface return null until the next surfaceCreated.
        renderer.release();
        surface = null;
    }

    public Surface getSurface(){
        return surface;
    }

    public void setRotation(int degrees) {
        // This overload takes an int, so setRotation(90) rotates the rendered image through the
        // renderer, while View's float setRotation still rotates the view itself.
        renderer.setRotation(degrees);
    }

    public void setSurfaceListener(LocalSurfaceListener listener) {
        surfaceListener = listener;
    }

    public void setPreviewSize(int width, int height) {
        Logger.debug("GLSurfaceView", "setPreviewSize: " + width + "," + height + "," + getWidth()+","+getHeight());
        renderer.setPreviewSize(width, height);
    }

    public void setRenderRotation(int rotation) {
        renderer.setRenderRotation(rotation);
    }

    public void setAspectRatio(int width, int height) {
        // Sizes that are not positive, and repeats, are ignored. The relayout is posted to the
        // main thread, so callers on other threads can use this.
        if (width > 0 && height > 0) {
            if(width != this.ratioWidth || this.ratioHeight != height) {
                Logger.info("GLSurfaceView","setAspectRation width:" + width + " height:" + height +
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
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Logger.info("GLSurfaceView", "onMeasure width:" + measuredWidth + " height:" + measuredHeight +
                " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + fillMode);
        // Without a known ratio, the view takes the parent's offered sizes.
        if(ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // Mode 1 fits and centres the video the same way as TXSurfaceView; for a 1920x1080
            // offer at 4:3, the view measures 1440x1080 and is shifted 240 to the right.
            if(fillMode == 1) {
                //按照取小边
                int compareWidth = measuredHeight * ratioWidth / ratioHeight;
                int finalWidth = measuredWidth;
                try {
                    if(measuredWidth > compareWidth) {
                        //x的偏移
                        int x = (measuredWidth - measuredHeight * ratioWidth / ratioHeight) / 2;
                        int y = 0;
                        setTranslationX(x);
                        setTranslationY(y);
                    } else {
                        //y的偏移
                        int y = (measuredHeight - measuredWidth * ratioHeight / ratioWidth) / 2;
                        int x = 0;
                        setTranslationX(x);
                        setTranslationY(y);

                    }
                    // once positioned, compare the video-aspect width against the view width
                    finalWidth = measuredHeight * ratioWidth / ratioHeight;
                    compareWidth = measuredWidth;

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // True exactly when the video at full height is wider than the offer; the width is
                // then kept and the height follows the ratio.
                if(finalWidth > compareWidth) {
                    //y的偏移
                    setMeasuredDimension(measuredWidth, measuredWidth * ratioHeight / ratioWidth);
                } else {
                    //x的偏移
                    setMeasuredDimension(measuredHeight * ratioWidth / ratioHeight, measuredHeight);
                }
            } else if(fillMode == 0) {
                // Mode 0 stretches the view to the full offer and clears any offset left by mode
                // 1. Any other mode sets nothing here, so the size from super.onMeasure and the
                // previous translation stay.
                setTranslationX(0);
                setTranslationY(0);
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }
    }

    public void setFillMode(int mode) {
        this.fillMode = mode;
    }

    public String saveSnapshot(String path){
        // captureFrame may return null, and that value is passed straight on.
        return PictureUtil.saveSnapshot(path, captureFrame());
    }

    /**
     * Render mode can only be set after setRenderer. With RENDERMODE_WHEN_DIRTY a frame is drawn
     * only when onFrameAvailable calls requestRender.
     */
    public final void setupRenderer(){
        renderer = new VideoRenderer(context);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // The renderer's callbacks are the only way the texture reaches callback and
        // surfaceListener.
        renderer.setListener(new VideoRenderer.RenderCallback() {
            @Override
            public void onTextureCreated(SurfaceTexture surfaceTexture) {
                if (callback != null) {
                    // Each creation wraps the texture in a new Surface and reports the view's
                    // current size, which is 0x0 if layout has not run yet.
                    callback.onSurfaceCreated(gwId, streamId, connFd, new Surface(surfaceTexture), getWidth(), getHeight());
                }
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceAvailable(surfaceTexture);
                }
            }

            @Override
            public void onFrameAvailable() {
                requestRender();
            }

            @Override
            public void onFrameDrawn(SurfaceTexture surfaceTexture, int textureId) {
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceStateChanged(surfaceTexture, textureId);
                }

            }

            @Override
            public void onTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (callback != null) {
                    // Destruction reports only the connection value to the SurfaceCallback.
                    callback.onSurfaceDestroyed(connFd);
                }
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceDestroyed(surfaceTexture);
                }
            }

            @Override
            public void onSurfaceChanged(SurfaceTexture surface, int width, int height) {
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceSizeChanged(surface, width, height);
                }
            }
        });
    }

    public final Bitmap captureFrame() {
        // Both early checks return null at once, without involving the GL thread.
        if (renderer == null) {
            Logger.error("GLSurfaceView", "captureFrameFromTexture: render is null");
            return null;
        }

        // The size is read on the calling thread at call time, and it fixes the dimensions of the
        // offscreen buffer and the Bitmap.
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            Logger.error("GLSurfaceView", "captureFrameFromTexture: invalid view size: " + width + "x" + height);
            return null;
        }

        // A one-element array carries the Bitmap out of the GL-thread Runnable, and the latch
        // tells the caller when that Runnable has finished.
        final Bitmap[] bitmapResult = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);

        // GL calls must run on the GL thread. If captureFrame were called from that thread, the
        // event would stay queued behind the wait, which would then time out and return null.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                int[] framebuffers = null;
                int[] textures = null;

                try {
                    // 1. 检查纹理和滤镜有效性
                    int textureId = renderer.getTextureId();
                    GlDrawer surfaceFilter = renderer.getFilter();

                    // Returning here still runs the finally block, so the latch is released and
                    // the caller gets null without waiting out the timeout.
                    if (textureId == 0 || surfaceFilter == null) {
                        Logger.error("GLSurfaceView", "captureFrameFromTexture: invalid texture id or surface filter");
                        return;
                    }

                    // 2. 更新纹理
                    renderer.updateTexture();

                    // 3. 创建离屏渲染目标（FBO）
                    framebuffers = new int[1];
                    GLES20.glGenFramebuffers(1, framebuffers, 0);

                    textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    GLES20.glBindTexture(GL_TEXTURE_2D, textures[0]);
                    // Passing null data allocates an empty RGBA texture of the view size to act as
                    // the colour target.
                    GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0,
                            GL_RGBA, GL_UNSIGNED_BYTE, null);
                    GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                    GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                    GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

                    // Binding this framebuffer sends the draw below to the texture instead of the
                    // window surface.
                    GLES20.glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
                    GLES20.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                            GL_TEXTURE_2D, textures[0], 0);

                    // 检查FBO状态
                    int status = GLES20.glCheckFramebufferStatus(GL_FRAMEBUFFER);
                    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                        Logger.error("GLSurfaceView", "captureFrameFromTexture: framebuffer not complete, status: " + status);
                        return;
                    }

                    // 4. 渲染纹理到FBO
                    GLES20.glViewport(0, 0, width, height);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    float[] currentTransformMatrix = renderer.getTextureMatrix();
                    surfaceFilter.drawFrame(textureId, renderer.getMvpMatrix(), currentTransformMatrix);
                    // glFinish makes sure the draw has completed before the pixels are read.
                    GLES20.glFinish();

                    // 5. 读取像素
                    ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
                    // Four bytes per pixel: a 1080x1920 view needs 8,294,400 bytes, which is
                    // exactly what copyPixelsFromBuffer needs to fill the ARGB_8888 bitmap.
                    buffer.order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

                    // 6. 转换为Bitmap
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // ARGB_8888 keeps its bytes in R, G, B, A order in memory, matching the
                    // GL_RGBA bytes that were read back.
                    bitmap.copyPixelsFromBuffer(buffer);

                    // 7. 翻转Bitmap（因为OpenGL坐标系与Android坐标系相反）
                    Matrix flipMatrix = new Matrix();
                    flipMatrix.postScale(1, -1);
                    Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flipMatrix, true);
                    // Only the flipped copy is returned, so the intermediate bitmap is recycled
                    // straight away.
                    bitmap.recycle();

                    bitmapResult[0] = flippedBitmap;

                } catch (Exception e) {
                    Logger.error("GLSurfaceView", "captureFrameFromTexture: OpenGL error: " + e.getMessage());
                } finally {
                    // 8. 清理资源（必须在OpenGL线程中执行）
                    if (textures != null) {
                        GLES20.glDeleteTextures(1, textures, 0);
                    }
                    if (framebuffers != null) {
                        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
                    }
                    // Restoring the default bindings lets the renderer's next frame draw to the
                    // window again.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    // Counting down in finally releases the caller on every path, including early
                    // returns and exceptions.
                    latch.countDown();
                }
            }
        });

        // The result of await is ignored: after 3000 ms the array is read as it stands, which is
        // null unless the capture has finished.
        try {
            // 等待操作完成，但设置超时
            latch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error("GLSurfaceView", "captureFrameFromTexture: interrupted while waiting for OpenGL operation");
            return null;
        }
        return bitmapResult[0];
    }
}
