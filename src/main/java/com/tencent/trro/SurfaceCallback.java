/*
 * Defines the events a video view reports about its drawing surface, each identified by the
 * connection value.
 */
package com.tencent.trro;

import android.view.Surface;

public interface SurfaceCallback {
    void onSurfaceCreated(String gwId, int streamId, int connFds, Surface surface, int width, int height);
    void onSurfaceChanged(int connFds, Surface surface);
    void onSurfaceDestroyed(int connFds);
}
