package com.tencent.trro;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.tencent.trro.util.TXLogger;

import java.nio.ByteBuffer;

/**
 * Hardware MediaCodec encoder fed from the camera preview texture. setSurface runs on the preview's
 * GL thread and draws each new frame into the codec's input surface through an EGL context shared
 * with the preview; a drain thread hands each encoded frame to the listener.
 */
public class VideoEncoderImpl extends VideoEngine {
    private static final String TAG = "VideoEncoderImpl";

    public VideoConfig config = new VideoConfig();
    public AudioDataListener listener;
    public MediaCodec codec;
    public Surface inputSurface;
    public Thread drainThread;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile int seq;
    public int orientation;
    public byte[] codecConfig;
    public EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public GlDrawer drawer;
    public final float[] texMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];

    @Override
    public void setConfig(VideoConfig config) {
        this.config = config;
    }

    @Override
    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEglContext(EGLContext glctx) {
        sharedContext = glctx;
    }

    @Override
    public synchronized void startPreview() {
        if (codec != null) {
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bps > 0 ? config.bps : config.bitrateKbps * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(config.mimeType);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (Exception e) {
            TXLogger.e(TAG, "startPreview failed", e);
            releaseCodec();
            return;
        }
        paused = false;
        running = true;
        final MediaCodec encoding = codec;
        drainThread = new Thread(() -> drain(encoding), "VideoEncoderImpl");
        drainThread.start();
    }

    /**
     * Codec-config output is kept and sent at the head of the next key frame.
     */
    public final void drain(MediaCodec encoding) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            try {
                int index = encoding.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = encoding.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                if (buffer != null) {
                    buffer.position(info.offset);
                    buffer.get(data, 0, info.size);
                }
                encoding.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codecConfig = data;
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && codecConfig != null) {
                    byte[] frame = new byte[codecConfig.length + data.length];
                    System.arraycopy(codecConfig, 0, frame, 0, codecConfig.length);
                    System.arraycopy(data, 0, frame, codecConfig.length, data.length);
                    data = frame;
                }
                AudioDataListener l = listener;
                if (l != null && data.length > 0) {
                    l.onEncodedFrame(data, config.width, config.height, seq);
                }
            } catch (IllegalStateException e) {
                TXLogger.e(TAG, "drain failed", e);
                return;
            }
        }
    }

    /**
     * Called on the preview's GL thread after each new frame: draws the texture into the codec's
     * input surface, turned by the config's rotation plus rotation, then makes the preview's own
     * surface current again.
     */
    @Override
    public synchronized void setSurface(int textureId, SurfaceTexture texture, int rotation) {
        if (codec == null || inputSurface == null || paused) {
            return;
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext current = EGL14.eglGetCurrentContext();
        if (eglSurface == EGL14.EGL_NO_SURFACE && !setupEgl()) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (drawer == null) {
            drawer = new GlDrawer();
        }
        texture.getTransformMatrix(texMatrix);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.rotateM(mvpMatrix, 0, config.rotation + rotation, 0.0f, 0.0f, 1.0f);
        drawer.setTexMatrix(mvpMatrix);
        GLES20.glViewport(0, 0, config.width, config.height);
        drawer.draw(textureId, texMatrix);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, texture.getTimestamp());
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        EGL14.eglMakeCurrent(display, draw, read, current);
    }

    public final boolean setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            TXLogger.e(TAG, "eglChooseConfig failed");
            return false;
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            TXLogger.e(TAG, "egl setup failed: " + EGL14.eglGetError());
            releaseEgl();
            return false;
        }
        return true;
    }

    @Override
    public synchronized void stopPreview() {
        running = false;
        if (drainThread != null) {
            ThreadUtils.joinWithTimeout(drainThread, 2000L);
            drainThread = null;
        }
        releaseEgl();
        releaseCodec();
    }

    public final void releaseEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        if (drawer != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext current = EGL14.eglGetCurrentContext();
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            drawer.release();
            EGL14.eglMakeCurrent(display == EGL14.EGL_NO_DISPLAY ? eglDisplay : display, draw, read, current);
        }
        drawer = null;
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    public final void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                TXLogger.e(TAG, "codec stop failed", e);
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        codecConfig = null;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void release() {
        stopPreview();
    }

    @Override
    public void applyEncodeInfo(int seq) {
        this.seq = seq;
    }

    @Override
    public void resetEncodeInfo() {
        seq = 0;
    }
}
