/*
 * Tests recording a connected direct call, with a local test server, this JVM signed in as alice,
 * and the example run as bob in a child JVM whose printed lines show what bob's side was told.
 * Each test installs a fake AAC encoder in Robolectric's MediaCodec and dials bob. It starts
 * recordings through start or record and waits on a Result, which a RecordingListener fills and
 * releases once the SDK reports success or failure. assertRecorded then checks the output file.
 * The main looper has to be run by idle for the SDK's posted work to happen. The ended latch is an
 * instance field, so each test gets a fresh one, and end waits on it.
 */
package com.sendbird.calls.example;

import android.Manifest;
import android.media.MediaFormat;
import android.os.Looper;

import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.RecordingOptions;
import com.sendbird.calls.RecordingOptions.RecordingType;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.RecordingStatus;
import com.sendbird.calls.SendBirdError;
import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.SendBirdVideoView;
import com.sendbird.calls.TestSupport;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.RecordingListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a connected direct call; the example runs as the other party and prints what it is told. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Every recording is written into this folder's root; assertRecorded checks that the output
     * file's parent is exactly that root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host's AAC encoder: Robolectric's copying codec, with buffers that hold a mixed 20 ms packet. */
    private static void aacEncoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        // Input and output buffers are both 8192 bytes; the lambda passed in turns each input
        // buffer into output, so one that throws makes encoding fail.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, codec));
    }

    @Test
    public void recordAudioCall() throws Exception {
        // Copies each input buffer unchanged into the output buffer, so whatever audio the SDK
        // feeds in comes out as non-empty encoded data.
        aacEncoder((in, out) -> out.put(in));
        // The returned HOST:PORT string is passed to the child process so both parties use the
        // same server.
        String host = TestSupport.startServer();
        // try-with-resources closes bob, which kills the child process even when an assertion
        // fails.
        try (OtherParty bob = OtherParty.start("bob", host)) {
            // Once bob has registered his push token he is signed in and can receive the dial.
            bob.waitFor("registerPushToken: ok");
            TestSupport.signIn("alice");
            DirectCall call = dialConnected(false);

            // start already asserts that the local status is RECORDING, so the next wait only
            // checks that bob's side sees it too.
            Result remoteOnly = start(call, RecordingType.REMOTE_AUDIO_ONLY, "remote");
            bob.waitFor("remote recording: recording");
            // Runs the main looper for a second so audio reaches the encoder and the file is not
            // empty.
            idle(1000);
            assertTrue(call.stopRecording(remoteOnly.startedId));
            TestSupport.await(remoteOnly.done);
            bob.waitFor("remote recording: none");
            assertRecorded(remoteOnly, "remote.mp4");

            // ending the call stops the recording
            Result endedWithCall = start(call, RecordingType.LOCAL_REMOTE_AUDIOS, "");
            idle(500);
            end(call, bob);
            // Nothing stopped this recording explicitly; the listener is released only because end
            // ended the call.
            TestSupport.await(endedWithCall.done);
            assertRecorded(endedWithCall, RecordingType.LOCAL_REMOTE_AUDIOS + "_" + call.getCallId());
        }
    }

    @Test
    public void recordVideoCall() throws Exception {
        aacEncoder((in, out) -> out.put(in));
        // The camera permission is needed for the video call to capture local video.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String host = TestSupport.startServer();
        try (OtherParty bob = OtherParty.start("bob", host)) {
            bob.waitFor("registerPushToken: ok");
            TestSupport.signIn("alice");
            DirectCall call = dialConnected(true);
            call.setLocalVideoView(new SendBirdVideoView(RuntimeEnvironment.getApplication()));
            // The muxer starts only once the video encoder has had a frame, so success shows that frames reached it.
            // (Robolectric's MediaCodec encodes nothing from a surface input, so the file holds the audio only.)
            for (RecordingType type : new RecordingType[] {RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO,
                    RecordingType.REMOTE_AUDIO_AND_VIDEO, RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO}) {
                // The three types run one after another on the same call, each with its own Result
                // and listener, and each recording is stopped before the next starts.
                assertRecorded(record(call, type, ""), type + "_" + call.getCallId());
            }
            end(call, bob);
        }
    }

    @Test
    public void recordingErrors() throws Exception {
        String host = TestSupport.startServer();
        try (OtherParty bob = OtherParty.start("bob", host)) {
            bob.waitFor("registerPushToken: ok");
            TestSupport.signIn("alice");
            // Two-argument options, with no file name; the same object is reused for every attempt
            // below.
            RecordingOptions audio = new RecordingOptions(RecordingType.REMOTE_AUDIO_ONLY, folder.getRoot().getPath());
            AtomicReference<SendBirdException> beforeConnected = new AtomicReference<>();
            CountDownLatch connected = new CountDownLatch(1);
            AtomicReference<DirectCall> dialed = new AtomicReference<>();
            SendBirdCall.dial(new DialParams("bob"), (call, e) -> {
                dialed.set(call);
                // Started inside the dial callback, before onConnected, so it must be refused with
                // ERR_CALL_NOT_CONNECTED_YET.
                call.startRecording(audio, (recordingId, error) -> beforeConnected.set(error));
                call.setListener(listener(connected));
            });
            TestSupport.await(connected);
            DirectCall call = dialed.get();
            assertEquals(SendBirdError.ERR_CALL_NOT_CONNECTED_YET, beforeConnected.get().getCode());
            // A recording type that includes video is refused on an audio-only call.
            assertEquals(SendBirdError.ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL,
                    startFailure(call, new RecordingOptions(RecordingType.REMOTE_AUDIO_AND_VIDEO, folder.getRoot().getPath())).getCode());
            // An id that never started a recording is not stopped, so the call returns false.
            assertFalse(call.stopRecording("unknown"));

            // the encoder fails while recording: the listener is told, and so is the other side
            aacEncoder((in, out) -> {
                throw new IllegalStateException("encoder broke");
            });
            Result failed = new Result();
            // The listener is registered before the start so the failure report cannot be missed.
            SendBirdCall.addRecordingListener("test", listener(failed));
            // The start callback only keeps the id; the failure comes later through the listener
            // once encoding throws.
            call.startRecording(audio, (recordingId, e) -> failed.startedId = recordingId);
            TestSupport.await(failed.done);
            assertNotNull(failed.startedId);
            assertEquals(failed.startedId, failed.id);
            // The start was accepted and an id was handed out, so the failure is reported as
            // ERR_FAILED_TO_START_RECORDING through the listener.
            assertEquals(SendBirdError.ERR_FAILED_TO_START_RECORDING, failed.error.getCode());
            assertEquals(RecordingStatus.NONE, call.getLocalRecordingStatus());
            // the example prints the status when the callback runs, which may be after both changes
            bob.waitFor("remote recording: none");
            // The failed recording is already over, so stopping it by its id returns false.
            assertFalse(call.stopRecording(failed.startedId));

            aacEncoder((in, out) -> out.put(in));
            Result stopped = new Result();
            SendBirdCall.addRecordingListener("test", listener(stopped));
            // A latch of its own, not start, because only the id is needed here, before the
            // duplicate start is tried.
            CountDownLatch started = new CountDownLatch(1);
            call.startRecording(audio, (recordingId, e) -> {
                stopped.startedId = recordingId;
                started.countDown();
            });
            TestSupport.await(started);
            // A second start while one recording is running is refused and gets a null id, as
            // startFailure asserts.
            assertEquals(SendBirdError.ERR_RECORDING_ALREADY_IN_PROGRESS, startFailure(call, audio).getCode());
            assertTrue(call.stopRecording(stopped.startedId));
            // Stopping the same id twice: the first stop returns true and the second returns
            // false.
            assertFalse(call.stopRecording(stopped.startedId));
            end(call, bob);
        }
    }

    /** Starts a recording that is expected to be refused, and returns the error. */
    private static SendBirdException startFailure(DirectCall call, RecordingOptions options) {
        // The callback runs on another thread, so a latch and an AtomicReference carry its error
        // back to the test thread.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        call.startRecording(options, (recordingId, e) -> {
            assertNull(recordingId);
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        return error.get();
    }

    /**
     * Both outcomes store the id and release done, so a wait on done ends on success or failure
     * alike; the caller tells them apart by error.
     */
    private static RecordingListener listener(Result result) {
        return new RecordingListener() {
            @Override
            public void onRecordingSucceeded(DirectCall c, String recordingId, RecordingOptions options, String outputFilePath) {
                result.id = recordingId;
                result.reportedOptions = options;
                result.path = outputFilePath;
                result.done.countDown();
            }

            @Override
            public void onRecordingFailed(DirectCall c, String recordingId, SendBirdException e) {
                result.id = recordingId;
                result.error = e;
                result.done.countDown();
            }
        };
    }

    /**
     * options is what the test passed in; startedId comes from the start callback; id,
     * reportedOptions, path and error come from the listener.
     */
    private static class Result {
        final CountDownLatch done = new CountDownLatch(1);
        RecordingOptions options;
        String startedId;
        String id;
        RecordingOptions reportedOptions;
        String path;
        SendBirdException error;
    }

    /** Starts a recording, lets it run for a moment and stops it; returns what the listeners were told. */
    private Result record(DirectCall call, RecordingType type, String fileName) {
        // Recording lasts about one second of looper time before it is stopped.
        Result result = start(call, type, fileName);
        idle(1000);
        assertTrue(call.stopRecording(result.startedId));
        TestSupport.await(result.done);
        return result;
    }

    /** Starts a recording; the result is filled in when the listeners are told how it ended. */
    private Result start(DirectCall call, RecordingType type, String fileName) {
        Result result = new Result();
        // The listener is added before startRecording so an early success or failure still reaches
        // this Result.
        SendBirdCall.addRecordingListener("test", listener(result));
        result.options = new RecordingOptions(type, folder.getRoot().getPath(), fileName);
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<SendBirdException> startError = new AtomicReference<>();
        call.startRecording(result.options, (recordingId, e) -> {
            result.startedId = recordingId;
            startError.set(e);
            started.countDown();
        });
        TestSupport.await(started);
        assertNull(startError.get());
        assertNotNull(result.startedId);
        // The local status is RECORDING as soon as the start callback has run with an id.
        assertEquals(RecordingStatus.RECORDING, call.getLocalRecordingStatus());
        return result;
    }

    private void assertRecorded(Result result, String fileNamePart) {
        assertNull(result.error);
        assertEquals(result.startedId, result.id);
        // The listener must report the very options instance passed to startRecording, not an
        // equal copy.
        assertSame(result.options, result.reportedOptions);
        File file = new File(result.path);
        assertEquals(folder.getRoot(), file.getParentFile());
        // The assertion message is the actual file name, so a failure shows what was written.
        assertTrue(file.getName(), file.getName().contains(fileNamePart) && file.getName().endsWith(".mp4"));
        assertTrue(file.length() > 0);
    }

    /** Dials bob and waits until the call is connected. */
    private DirectCall dialConnected(boolean video) {
        // The call's listener is set inside the dial callback, before the connection can complete,
        // so onConnected is not missed.
        CountDownLatch connected = new CountDownLatch(1);
        AtomicReference<DirectCall> dialed = new AtomicReference<>();
        SendBirdCall.dial(new DialParams("bob").setVideoCall(video), (call, e) -> {
            dialed.set(call);
            call.setListener(listener(connected));
        });
        TestSupport.await(connected);
        return dialed.get();
    }

    /**
     * Every DirectCallListener from listener(CountDownLatch) counts this down in onEnded, and at
     * count 1 it stays open after the first call ends.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    /**
     * An overload of listener: a CountDownLatch argument gives a call listener, while a Result
     * gives a recording listener.
     */
    private DirectCallListener listener(CountDownLatch connected) {
        return new DirectCallListener() {
            @Override
            public void onConnected(DirectCall call) {
                connected.countDown();
            }

            @Override
            public void onEnded(DirectCall call) {
                ended.countDown();
            }
        };
    }

    /** Ends the call and waits until it has ended here and at the other side. */
    private void end(DirectCall call, OtherParty bob) throws InterruptedException {
        call.end();
        TestSupport.await(ended);
        bob.waitFor("ended: ");
        // After both sides report the end, the looper runs another 200 ms so work posted by the
        // ending can finish before the test tears down.
        idle(200);
    }

    /** Runs what the SDK posts to the main looper for the given time. */
    private static void idle(long millis) {
        // Runs the main looper's queued tasks about every 10 ms until the time is up; an interrupt
        // becomes an AssertionError so the test fails.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
