/*
 * Lists the two audio output routes; allRoutes returns a new array holding both on each call.
 */
package com.tencent.trro;

/**
 * 音频路由
 */
public enum AudioRoute {
    /** 扬声器 */
    TXAudioRouteSpeakerphone,
    /** 听筒 */
    TXAudioRouteEarpiece,

    ;

    public static AudioRoute[] allRoutes() {
        return new AudioRoute[] {
                TXAudioRouteSpeakerphone,
                TXAudioRouteEarpiece,
        };
    }
}
