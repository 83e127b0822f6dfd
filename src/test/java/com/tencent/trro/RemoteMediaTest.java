/*
 * Tests the operator side's media paths against Robolectric shadows: recording a connection's
 * frames to MP4 files, PNG snapshots of SDK views, playback of field audio and sending operator
 * audio to the field. Each test starts a field device and a remote through the TrroTestBase
 * helpers, feeds media from the field side, and then waits on files, shadow listeners or internal
 * state. The recording tests reach into impl().recorder to watch muxers and audio encoder threads.
 * awaitRecording polls the single file a connection writes until its content satisfies the test's
 * condition.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.control.ShadowControlNative;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class RemoteMediaTest extends TrroTestBase {
    /**
     * Each test gets a fresh directory, removed afterwards, for recordings and snapshots.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every byte is the low eight bits of value, e.g. filled(320, 0x11) is 320 bytes of 0x11;
     * tests use distinct fill values to tell frames apart in the output.
     */
    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Joins the parts in order, giving the exact byte stream a recording is expected to hold.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Rethrows IOException unchecked so the reads inside awaitRecording's Predicate and await
     * lambdas need no try block.
     */
    static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Robolectric's muxer writes each sample as it comes: waits until the connection's one recording in dir holds what is asserted. */
    static byte[] awaitRecording(File dir, int connFd, Predicate<byte[]> holds) {
        // Matches on the record_fd_<connFd>_ prefix; exactly one such file must exist, so a second
        // recording of the same connection in dir fails here.
        File[] files = dir.listFiles((d, name) -> name.startsWith("record_fd_" + connFd + "_"));
        assertEquals(1, files.length);
        // The file is reread on every poll because the muxer keeps appending to it.
        await(() -> holds.test(read(files[0])));
        return read(files[0]);
    }

    /**
     * False when content is shorter than tail, which also keeps the copyOfRange start from going
     * negative; e.g. a 10-byte content and 6-byte tail compares bytes 4 to 9.
     */
    static boolean endsWith(byte[] content, byte[] tail) {
        return content.length >= tail.length
                && Arrays.equals(tail, Arrays.copyOfRange(content, content.length - tail.length, content.length));
    }

    /**
     * Starts the field, inits the remote with the given options and turns on the software decoder
     * so no hardware decoder is built, then connects 1 and 2 on caller surfaces.
     */
    void startRecordingDevice(TrroOptions remoteOptions) {
        startField(device().build());
        initRemote(remoteOptions);
        remote.callExperimentApi(new ExperimentOptions.Builder().enableSoftwareDecoder(true).build());
        connectSurface(1);
        connectSurface(2);
    }

    @Test
    public void recordWritesTheConnectionsFramesFromTheFirstKeyFrame() throws Exception {
        startRecordingDevice(new TrroOptions.Builder().deviceId(OPERATOR).build());
        String dir = folder.getRoot().getPath() + "/";
        remote.startRecord(1, dir, false);
        // Sent before any key frame, so the recording drops it.
        field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0);
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        // A key frame for connection 2 goes straight to the engine listener; only connection 1 is
        // recorded, so it must not appear in the file.
        ShadowControlNative.listener.onRemoteEncodedFrame(DEVICE, 0, 2, KEY_FRAME, KEY_FRAME.length, 0, true, 640, 360, 0, false, 0);
        field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0);

        // E.g. with KEY_FRAME of k bytes and DELTA_FRAME of d bytes, the file must hold exactly k
        // + d bytes so far.
        byte[] expected = concat(KEY_FRAME, DELTA_FRAME);
        assertArrayEquals(expected, awaitRecording(folder.getRoot(), 1, content -> content.length >= expected.length));
        // A payload unlike the delta frames, so endsWith can tell it was written last.
        byte[] last = {0, 0, 0, 1, 0x41, 8};
        // stopRecord runs on its own thread because it blocks while the test holds the muxer's
        // monitor.
        FutureTask<String> stop = new FutureTask<>(() -> remote.stopRecord(1));
        Thread stopper = new Thread(stop);
        // The writer waits for the muxer meanwhile, so these frames are still queued when the
        // recording is stopped.
        synchronized (impl().recorder.videoRecorder.muxers.get(1)) {
            for (int i = 0; i < 20; i++) {
                field.externalEncodeVideoData(0, DELTA_FRAME, 640, 360, 0);
            }
            field.externalEncodeVideoData(0, last, 640, 360, 0);
            stopper.start();
            // Holding the monitor until the stopper blocks means the stop is requested while all
            // 21 frames are still queued.
            await(() -> stopper.getState() == Thread.State.BLOCKED || stopper.getState() == Thread.State.WAITING);
        }
        // Returns once the monitor is released and the stop has finished.
        String path = stop.get();
        // They are written before the file is finished.
        byte[] content = read(new File(path));
        // Every queued frame is present: k + d + 20 × d + 6 bytes, so stopping drains the queue
        // rather than dropping it.
        assertEquals(expected.length + 20 * DELTA_FRAME.length + last.length, content.length);
        assertTrue(endsWith(content, last));
        // The directory passed in ends with a slash, yet the file sits directly under the folder,
        // named record_fd_<connection>_<digits>.mp4.
        assertTrue(new File(path).getName().matches("record_fd_1_\\d+\\.mp4"));
        assertEquals(folder.getRoot(), new File(path).getParentFile());
    }

    @Test
    public void stopRecordGivesNullWithoutAFileAndEmptyDirFallsBackToStorage() {
        startRecordingDevice(new TrroOptions.Builder().deviceId(OPERATOR).build());
        // Connection 1 never started recording, so there is no file and stop gives null.
        assertNull(remote.stopRecord(1));
        remote.startRecord(1, folder.getRoot().getPath() + "/", false);
        // Started, but no frame arrived, so still no file and null.
        assertNull(remote.stopRecord(1));

        // An empty directory falls back to the trro folder under the app's external files dir.
        remote.startRecord(2, "", false);
        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        File storage = new File(context.getExternalFilesDir(null), "trro");
        awaitRecording(storage, 2, content -> content.length >= KEY_FRAME.length);
        String path = remote.stopRecord(2);
        assertEquals(storage, new File(path).getParentFile());
    }

    @Test
    public void recordWithSoundMuxesAudioOnlyOnceBothTracksExist() {
        startRecordingDevice(new TrroOptions.Builder().deviceId(OPERATOR).audioReceive(1).build());
        remote.startRecord(1, folder.getRoot().getPath() + "/", true);
        AudioRecorder recorder = impl().recorder.audioRecorder;
        // Filled with 0x22, unlike the early 0x11 frame, so its bytes mark the end of the file.
        byte[] late = filled(320, 0x22);
        field.externalAudioData(filled(320, 0x11), 1, 16000);
        MediaMuxerWrapper muxer = recorder.muxers.get(1);
        EncodeAudioConsumer encoder = recorder.threads.get(1);
        // The early frame is done with once its encoder thread waits on an empty queue again.
        await(() -> muxer.audioTrack != -1 && encoder.frameQueue.isEmpty() && encoder.getState() == Thread.State.WAITING);
        // Only the audio track exists, so the muxer has not started and nothing is written yet.
        assertTrue(!muxer.isStarted());

        field.externalEncodeVideoData(0, KEY_FRAME, 640, 360, 0);
        // The key frame adds the video track, starts the muxer and opens the file.
        awaitRecording(folder.getRoot(), 1, content -> content.length >= KEY_FRAME.length);
        field.externalAudioData(late, 1, 16000);

        // An encoder may still hand out the early frame late, but only after the first video frame.
        byte[] content = awaitRecording(folder.getRoot(), 1, written -> endsWith(written, late));
        assertArrayEquals(KEY_FRAME, Arrays.copyOf(content, KEY_FRAME.length));
        // stopRecord gives the path of the finished file.
        assertTrue(new File(remote.stopRecord(1)).exists());
    }

    @Test
    public void videoOnlyRecordingLeavesAnotherConnectionsSoundRecording() {
        startRecordingDevice(new TrroOptions.Builder().deviceId(OPERATOR).audioReceive(1).build());
        String dir = folder.getRoot().getPath() + "/";
        remote.startRecord(1, dir, true);
        // Starting a video-only recording on connection 2 must leave connection 1's audio recorder
        // in place, as the lookups below show.
        remote.startRecord(2, dir, false);
        AudioRecorder recorder = impl().recorder.audioRecorder;
        EncodeAudioConsumer encoder = recorder.threads.get(1);
        MediaMuxerWrapper muxer = recorder.muxers.get(1);
        field.externalAudioData(filled(320, 0x11), 1, 16000);
        // The audio track appearing shows connection 1's encoder still runs after connection 2
        // started.
        await(() -> muxer.audioTrack != -1);

        remote.stopRecord(1);
        // Checked right after stopRecord returns, so stopping ends the encoder thread before it
        // returns.
        assertFalse(encoder.isAlive());
        // Connection 2 recorded no sound, so removing connection 1's encoder empties the map.
        assertTrue(recorder.threads.isEmpty());
        remote.stopRecord(2);
    }

    @Test
    public void snapshotOfAnSdkViewIsAPngAndOtherwiseEmpty() throws IOException {
        startField(device().build());
        initRemote();
        connectView(1);
        connectSurface(2);
        // Connection 1 is shown in an SDK view, so the snapshot is written into the given
        // directory.
        String path = remote.createSnapShot(1, folder.getRoot().getPath());
        File file = new File(path);
        assertEquals(folder.getRoot(), file.getParentFile());
        assertTrue(file.getName().matches("snapshot_\\d+\\.png"));
        byte[] png = Files.readAllBytes(file.toPath());
        // The first four bytes of the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // A surface connection has no SDK view, and a null or empty directory is refused; each
        // gives an empty string, not null.
        assertEquals("", remote.createSnapShot(2, folder.getRoot().getPath()));
        assertEquals("", remote.createSnapShot(1, null));
        assertEquals("", remote.createSnapShot(1, ""));
    }

    @Test
    public void fieldAudioIsPlayedInOrderAtItsSampleRateUnlessReceiveIsOff() throws InterruptedException {
        // Copy-on-write lists, since the shadow listener adds from the playback thread while the
        // test reads.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        List<Integer> rates = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, bytes, format) -> {
            played.add(bytes);
            rates.add(format.getSampleRate());
        };
        // The listener is registered statically, so finally removes it to keep it from hearing
        // later tests.
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            startField(device().build());
            initRemote(new TrroOptions.Builder().deviceId(OPERATOR).audioReceive(1).build());
            for (int i = 1; i <= 3; i++) {
                field.externalAudioData(filled(4, i), 1, 16000);
            }
            // The remote listener hears each frame as it arrives, while playback is asynchronous
            // and awaited below.
            assertEquals(3, remoteEvents.get("onRemoteMixAudioFrame").size());
            await(() -> played.size() == 3);
            for (int i = 1; i <= 3; i++) {
                assertArrayEquals(filled(4, i), played.get(i - 1));
            }
            assertEquals(16000, (int) rates.get(0));

            remote.destroy();
            // Re-initialised with audioReceive 0 to show that frames then stop being played.
            initRemote(new TrroOptions.Builder().deviceId(OPERATOR).audioReceive(0).build());
            field.externalAudioData(filled(4, 9), 1, 16000);
            // The fourth frame still reaches the listener but must not be played.
            assertEquals(4, remoteEvents.get("onRemoteMixAudioFrame").size());
            CountDownLatch drained = new CountDownLatch(1);
            // Waits for a task run on impl().executor, giving work queued there first time to
            // finish before played is checked.
            impl().executor.execute(drained::countDown);
            assertTrue(drained.await(5, TimeUnit.SECONDS));
            assertEquals(3, played.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    public void operatorAudioReachesTheFieldAndLocalMuteStopsCapture() {
        // Captured audio is recognised at the field by a first byte of 6, the value fed here.
        feedMicrophone(6);
        startField(device().build());
        initRemote(new TrroOptions.Builder().deviceId(OPERATOR).audioEnable(1).build());
        byte[] pcm = filled(8, 5);
        connectSurface(1);
        // Returns 0, and the field hears the frame before the call returns, so no wait is needed.
        assertEquals(0, remote.externalAudioData(DEVICE, pcm, 1, 16000));
        assertTrue(fieldEvents.get("onRemoteMixAudioFrame").stream().anyMatch(a -> Arrays.equals(pcm, (byte[]) a[0])));
        // Microphone capture reaches the field asynchronously, so it is awaited.
        await(() -> fieldEvents.get("onRemoteMixAudioFrame").stream().anyMatch(a -> ((byte[]) a[0])[0] == 6));

        AudioEngine.AudioRecordThread capture = impl().audioEngine.recordThread;
        // Muting stops capture at once: the engine drops its record thread and that thread has
        // ended when the call returns.
        remote.localAudioMute(true);
        assertNull(impl().audioEngine.recordThread);
        assertFalse(capture.isAlive());
        // The count at mute time; unmuting must start a new capture whose frames push it higher.
        int heard = fieldEvents.get("onRemoteMixAudioFrame").size();

        remote.localAudioMute(false);
        await(() -> fieldEvents.get("onRemoteMixAudioFrame").size() > heard);
    }
}
