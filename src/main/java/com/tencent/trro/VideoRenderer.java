/*
 * Renders frames that arrive in a SurfaceTexture onto a GLSurfaceView. onSurfaceCreated builds the
 * GlDrawer and its texture, wraps that texture in a SurfaceTexture and hands it to the
 * RenderCallback. The callback also hears of each new frame, size change and release. Each
 * onDrawFrame latches the newest image, lets the callback see the texture, then draws it with the
 * SurfaceTexture's transform. updateViewPort turns the preview size, display size and rotations
 * into a scale-and-rotate matrix for the drawer.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
  public SurfaceTexture surfaceTexture;
  /**
   * GL texture name from GlDrawer.createTexture; it stays 0 until onSurfaceCreated runs, and
   * createTexture needs it set first.
   */
  public int textureId;
  public final float[] textureMatrix = new float[16];
  public GlDrawer filter;
  public Context context;
  public final float[] mvpMatrix = new float[16];
  public int previewWidth = 720;
  public int previewHeight = 1280;
  public int rotation = 0;
  public int renderRotation = 0;
  public boolean ready = false;
  public RenderCallback listener;

  public VideoRenderer(Context context) {
    this.context = context;
  }

  public void setListener(RenderCallback listener) {
    this.listener = listener;
  }

  public void createTexture() {
    Logger.info("VideoGLRender", "render createTexture");
    this.surfaceTexture = new SurfaceTexture(this.textureId);
    this.surfaceTexture.setOnFrameAvailableListener(this);
    if (this.listener != null) {
      listener.onTextureCreated(this.surfaceTexture);
    }
  }

  /**
   * The callback hears of the texture before it is released, and the nulled fields make
   * onDrawFrame log an error instead of drawing.
   */
  public void release() {
    Logger.info("VideoGLRender", "video render release");
    surfaceTexture.setOnFrameAvailableListener(null);
    if (this.listener != null) {
      listener.onTextureDestroyed(this.surfaceTexture);
    }

    this.surfaceTexture.release();
    filter.release();
    this.surfaceTexture = null;
    filter = null;
  }

  /**
   * Only forwards the arrival; the image itself is latched later by updateTexImage in onDrawFrame
   * or updateTexture.
   */
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    if (listener != null) {
      listener.onFrameAvailable();
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Logger.debug("VideoGLRender", "onSurfaceCreated");
    this.filter = new GlDrawer();
    Matrix.setIdentityM(this.mvpMatrix, 0);
    textureId = this.filter.createTexture();
    createTexture();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Logger.debugFormat("VideoGLRender", "onSurfaceChanged:w=%d,h=%d", width, height);
    if (listener != null) {
      listener.onSurfaceChanged(this.surfaceTexture, width, height);
    }
    updateViewPort(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (this.surfaceTexture != null && this.filter != null) {
      // Latching first means onFrameDrawn sees the current image, and the transform is read after
      // it because it can change with each frame.
      this.surfaceTexture.updateTexImage();
      if (this.listener != null) {
        this.listener.onFrameDrawn(this.surfaceTexture, this.textureId);
      }
      this.surfaceTexture.getTransformMatrix(this.textureMatrix);
      this.filter.draw(this.textureId, this.textureMatrix);
    } else {
      Logger.error("VideoGLRender", "surfaceTexture is null");
    }
  }

  /**
   * Like setPreviewSize and setRenderRotation, this only stores the value; updateViewPort, run
   * from onSurfaceChanged, reads it.
   */
  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void setPreviewSize(int previewWidth, int previewHeight) {
    this.previewWidth = previewWidth;
    this.previewHeight = previewHeight;
  }

  public void setRenderRotation(int angle) {
    renderRotation = angle;
  }

  public int getTextureId() {
    return this.textureId;
  }

  public GlDrawer getFilter() {
    return this.filter;
  }

  public float[] getTextureMatrix() {
    return this.textureMatrix;
  }

  public float[] getMvpMatrix() {
    return this.mvpMatrix;
  }

  /**
   * Latches the newest image and refreshes textureMatrix without drawing; like onDrawFrame it
   * needs the GL context that owns the texture.
   */
  public void updateTexture() {
    if (surfaceTexture != null) {
      surfaceTexture.updateTexImage();
      surfaceTexture.getTransformMatrix(textureMatrix);
    }
  }

  public final void updateViewPort(int displayWidth, int displayHeight) {
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    double previewRatio = previewWidth * 1.0f / previewHeight;
    double viewRatio = displayWidth * 1.0f / displayHeight;
    // For 720x1280 (0.5625) on a 1080x1080 view (1.0), scaleY = 1280 / (720 / 1.0) ≈ 1.78 and
    // scaleX stays 1; on 1080x2400 (0.45) the else branch gives scaleX = 720 / (1280 * 0.45) =
    // 1.25.
    if (previewRatio < viewRatio) {
      scaleY = (float) (previewHeight * 1.0f / (previewWidth / viewRatio));
    } else {
      scaleX = (float) (previewWidth * 1.0f / (previewHeight * viewRatio));
    }

    // Scale and rotation start from identity, so a new size replaces the old ones.
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
    int cumulationRotation = rotation + renderRotation;
    // Angles are in degrees about the z axis; a sum of 0 or below leaves the matrix unrotated.
    if (cumulationRotation > 0) {
      Matrix.rotateM(mvpMatrix, 0, cumulationRotation, 0.0f, 0.0f, 1.0f);
    }
    if (filter != null) {
      filter.setTexMatrix(mvpMatrix);
    } else {
      Logger.error("VideoGLRender", "surface filter is null");
    }
    Logger.debug("VideoGLRender", "updateViewPort|scaleX:" + scaleX + ",scaleY:" + scaleY +
                                      ",previewRatio:" + previewRatio + ",viewRatio:" + viewRatio +
                                      ",rotation:" + cumulationRotation + ",renderRotation:" + renderRotation);
  }

  public interface RenderCallback {
    void onFrameAvailable();

    void onTextureCreated(SurfaceTexture surfaceTexture);

    void onSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height);

    void onTextureDestroyed(SurfaceTexture surfaceTexture);

    void onFrameDrawn(SurfaceTexture surfaceTexture, int textureId);
  }
}
