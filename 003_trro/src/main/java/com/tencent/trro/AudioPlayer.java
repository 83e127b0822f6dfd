package com.tencent.trro;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

    public AudioTrack track;

    public void initTrack(int sampleRate) {
        // A second call keeps the existing track and ignores the new sample rate.
        if (track != null) {
            return;
        }
        final int minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive result is an error code for unsupported parameters, so no track is built.
        if (minimum <= 0) {
            Logger.error("AudioPlayer", "getMinBufferSize fail, result=" + minimum);
            return;
        }

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minimum, AudioTrack.MODE_STREAM);

        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Logger.error("AudioPlayer", "AudioTrack initialize fail !");
            // Clearing the failed track lets a later initTrack call try again.
            track.release();
            track = null;
        } else {
            track.play();
        }
    }

    public void writeData(byte[] data, int offset, int length) {
        if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED ||length <= 0) {
            return;
        }
        track.write(data, offset, length);
    }
}
