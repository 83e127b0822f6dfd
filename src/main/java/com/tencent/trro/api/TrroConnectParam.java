/*
 * Collects the settings for one connection through a fluent builder, where each setter writes
 * straight into a single parameter object and the outer class exposes those values only through
 * getters. No value is checked, so any setting left unset keeps its Java default of zero, null or
 * false.
 */
package com.tencent.trro.api;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public class TrroConnectParam {
    private int connFd;
    private int streamId;
    private Surface surface;
    private TXCloudVideoView videoView;
    private SurfaceTexture surfaceTexture;
    private boolean nightVisionEnabled;

    public int getStreamId() {
        return streamId;
    }

    public int getConnFd() {
        return connFd;
    }

    public TXCloudVideoView getVideoView() {
        return videoView;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Surface getSurface() {
        return surface;
    }

    public boolean isNightVisionEnabled() {
        return nightVisionEnabled;
    }

    public static class Builder {
        /**
         * Created once per builder, and build returns this same instance rather than a copy. A
         * setter called after build therefore changes the object already handed out, and two build
         * calls return one shared object.
         */
        private final TrroConnectParam streamParam = new TrroConnectParam();

        public Builder streamId(int streamId) {
            streamParam.streamId = streamId;
            return this;
        }

        public Builder connFd(int connFd) {
            streamParam.connFd = connFd;
            return this;
        }

        public Builder videoView(TXCloudVideoView view) {
            streamParam.videoView = view;
            return this;
        }

        public Builder previewTexture(SurfaceTexture texture) {
            streamParam.surfaceTexture = texture;
            return this;
        }

        public Builder surface(Surface surface) {
            streamParam.surface = surface;
            return this;
        }

        public Builder nightVisionEnabled(boolean enabled) {
            streamParam.nightVisionEnabled = enabled;
            return this;
        }

        public TrroConnectParam build() {
            return streamParam;
        }
    }
}
