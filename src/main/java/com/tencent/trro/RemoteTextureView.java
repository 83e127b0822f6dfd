/*
 * Shows video on a TextureView and forwards the SurfaceTexture lifecycle to a SurfaceCallback,
 * keyed by the connection value given at construction. When the texture becomes available, a
 * Surface is wrapped around it and passed on with the gateway id, stream id and size. A size
 * change wraps a new Surface and reports it. Destruction reports the connection value and releases
 * the stored Surface.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;

public class RemoteTextureView extends AspectTextureView implements TextureView.SurfaceTextureListener
{
    /**
     * Held weakly, so this view does not keep the callback alive; once it has been collected, each
     * event is skipped.
     */
    public final WeakReference<SurfaceCallback> callback;

    public RemoteTextureView(Context context, String gwId, int streamId, int connFd, SurfaceCallback callback) {
        super(context);
        logTag = "TXEGLRemoteSurfaceView";
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFds = connFd;
        // Registering itself as the listener is what makes the three overrides below run.
        setSurfaceTextureListener(this);
        fillMode = 0;
        this.callback = new WeakReference<SurfaceCallback>(callback);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        Logger.info(logTag, "onSurfaceTextureAvailable connfds:" + connFds + ",width=" + w + ",height=" + h);
        surface = new Surface(surfaceTexture);
        SurfaceCallback cb = callback.get();
        if(cb != null) {
            cb.onSurfaceCreated(gwId, streamId, connFds, surface, w, h);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.info(logTag, "onSurfaceTextureDestroyed connfds:" + connFds);
        SurfaceCallback cb = callback.get();
        if(cb != null) {
            cb.onSurfaceDestroyed(connFds);
        }
        // Nothing else owns the SurfaceTexture, so TextureView releases it after this call, and the
        // Surface made from it goes too. A later attach brings a new texture and a new Surface.
        if (surface != null) {
            surface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        super.onSurfaceTextureSizeChanged(surfaceTexture, w, h);
        Logger.info(logTag, "onSurfaceTextureSizeChanged connfds:" + connFds + ",width=" + w + ",height=" + h);
        SurfaceCallback cb = callback.get();
        // A new Surface over the same texture replaces the field, and the callback receives that
        // new one.
        surface = new Surface(surfaceTexture);
        if(cb != null) {
            cb.onSurfaceChanged(connFds, surface);
        }

    }

    public Surface getSurface(){
        return surface;
    }
}
