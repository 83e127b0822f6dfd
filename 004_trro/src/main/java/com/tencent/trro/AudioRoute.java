package com.tencent.trro;

/**
 * Output targets for AudioRouter; init always picks the speakerphone.
 */
public enum AudioRoute {
    TXAudioRouteSpeakerphone,
    TXAudioRouteEarpiece,
}
