/*
 * Runs one recording per connection fd: start wires a new MediaMuxerWrapper into both the video
 * and audio recorders, while startVideoOnly wires it into the video recorder alone. Video frames
 * are routed by fd, while audio frames go to the audio recorder without an fd, gated by the shared
 * audioEnabled flag. stop ends the fd's audio recording before its video recording and returns the
 * file path only when a non-empty file exists.
 */
package com.tencent.trro;

import com.tencent.trro.api.TrroCloudDef;

import java.io.File;

public class RecorderManager {
    
    public final VideoRecorder videoRecorder;
        
    public final AudioRecorder audioRecorder;
    
    public boolean audioEnabled = true;
    
    public RecorderManager() {
        this.videoRecorder = new VideoRecorder();
        this.audioRecorder = new AudioRecorder();
    }
    
    public void start(int connFds, String filePath) {
        // filePath is joined without a separator, so it must end with one: "out/" gives
        // "out/record_fd_3_<millis>.mp4".
        String filename = "record_fd_"+connFds+"_"+System.currentTimeMillis()+".mp4";
        String fullPath = filePath+filename;
        Logger.info("RecorderManager","RecorderManager start fd:"+connFds+" path:"+fullPath);
        
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(fullPath);
        muxer.setAudioRequired(true);
        // audioEnabled is a single flag for all fds and gates only feedAudioFrame and
        // isAudioRecording; stop and isRecording look at the fd's own audio recording.
        this.audioEnabled = true;
        
        // Both recorders get the same muxer instance and path.
        videoRecorder.startRecording(connFds,fullPath,muxer);
        audioRecorder.startRecording(connFds,fullPath,muxer);
    }

    public void startVideoOnly(int connFds, String filePath) {
        String filename = "record_fd_"+connFds+"_"+System.currentTimeMillis()+".mp4";
        String fullPath = filePath+filename;
        
        Logger.info("RecorderManager","RecorderManager startVideoOnly fd:"+connFds+" path:"+fullPath);

        MediaMuxerWrapper muxer = new MediaMuxerWrapper(fullPath);
        muxer.setAudioRequired(false);
        // Another fd's audio recording keeps audio frames coming.
        audioEnabled = audioRecorder.isAnyRecording();

        videoRecorder.startRecording(connFds, fullPath, muxer);
    }
    
    public String stop(int connFds) {

        Logger.info("RecorderManager","RecorderManager stop fd:"+connFds);
        
        // Audio is stopped only when the audio recorder holds a thread for this fd, and always
        // before the video side.
        if (audioRecorder.threads.containsKey(connFds)) {
            audioRecorder.stopRecording(connFds);
        }
        String res = videoRecorder.stopRecording(connFds);
        // Reset after every stop, even while another fd is still recording video only.
        this.audioEnabled = true;
        // A null or empty path from the video recorder, or a missing or zero-length file, makes
        // stop return null.
        if(res == null || res.isEmpty()){
            Logger.error("RecorderManager","RecorderManager stop failed, filePath is null or empty");
            return null;
        }
        File file = new File(res);
        if (!file.exists() || file.length() <= 0) {
            Logger.error("RecorderManager","RecorderManager stop failed, file invalid. exists: " +
                file.exists() + ", size: " + file.length());
            return null;
        } else {
            Logger.info("RecorderManager","RecorderManager stop success, file size: " + 
                file.length() + " bytes,file path:"+res);
            return res;
        }
    }
    
    public boolean isRecording(int connFds) {
        boolean videoRecording = videoRecorder.isRecording(connFds);
        boolean audioRecording = audioRecorder.isFdRecording(connFds);
        // An fd recording audio counts as recording only if both the audio and video recorders
        // report it.
        if (audioRecorder.threads.containsKey(connFds)) {
            return videoRecording && audioRecording;
        }
        return videoRecording;
    }

    public boolean isAudioRecording() {
        return audioEnabled && audioRecorder.isAnyRecording();
    }
    
    public void feedVideoFrame(int connFds, VideoEncodeThread.VideoFrame videoFrame) {
        videoRecorder.feedFrame(connFds,videoFrame);
        
    }
    
    public void feedAudioFrame(TrroCloudDef.TRROAudioFrame trroAudioFrame) {
        // Frames are dropped while disabled; otherwise each frame is dispatched to the audio
        // recorder with no fd attached.
        if (!audioEnabled) {
            return;
        }
        audioRecorder.dispatchAudioFrame(trroAudioFrame);
    }
    
}
