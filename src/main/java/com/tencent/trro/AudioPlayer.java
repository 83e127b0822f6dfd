/*
 * Plays 16-bit stereo PCM through a streaming AudioTrack: initialize builds and starts the track
 * once, and writeData pushes bytes into it, silently dropping them while no usable track exists.
 */
package com.tencent.trro;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {

    public AudioTrack audioTrack;

    public void initialize(int sampleRate) {
        // Later calls do nothing, so a different sampleRate passed after the first successful call
        // is ignored.
        if (audioTrack != null) {
            return;
        }
        int minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size is an error code; no track is created, so every writeData call
        // returns without playing.
        if (minBuf <= 0) {
            Log.e("AudioPlayer", "getMinBufferSize fail, result=" + minBuf);
            return;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                minBuf, AudioTrack.MODE_STREAM);
        // The constructor can leave the track uninitialized without throwing, so the state is
        // checked and the track dropped.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e("AudioPlayer", "AudioTrack initialize fail !");
            audioTrack.release();
            audioTrack = null;
            return;
        }
        audioTrack.play();
    }

    public void writeData(byte[] chunk, int off, int len) {
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return;
        }
        // A zero or negative length is skipped.
        if (len > 0) {
            audioTrack.write(chunk, off, len);
        }
    }

}
