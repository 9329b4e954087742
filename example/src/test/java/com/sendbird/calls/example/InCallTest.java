/*
 * Exercises a live direct call from the signed-in local user "alice" against a server that
 * TestSupport starts, with the other callers run as OtherParty processes that are checked through
 * the lines they print. The call order matters: start the server, start each party, wait for its
 * registration line, sign in, then dial or accept. A single DirectCallListener turns call
 * callbacks into strings in a shared queue that awaitEvent matches exactly. The helpers at the end
 * wrap the SDK's callback APIs in latches, so each test reads as a straight sequence of steps.
 */
package com.sendbird.calls.example;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.sendbird.calls.AcceptParams;
import com.sendbird.calls.AudioDevice;
import com.sendbird.calls.CallOptions;
import com.sendbird.calls.ConnectionMetrics;
import com.sendbird.calls.ConnectionQualityMonitoringMode;
import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.SendBirdError;
import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.SendBirdVideoView;
import com.sendbird.calls.TestSupport;
import com.sendbird.calls.VideoDevice;
import com.sendbird.calls.handler.CaptureVideoViewHandler;
import com.sendbird.calls.handler.CompletionHandler;
import com.sendbird.calls.handler.CustomItemsHandler;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.SendBirdCallListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a connected direct call offers: this test dials and keeps the call open, the example in a child JVM
 * accepts it and prints what it sees of this side.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    /**
     * Upper bound, in seconds, for the polling loops in awaitEvent and poll before they fail the
     * test.
     */
    private static final int WAIT_SECONDS = 60;

    /** Events of this side's call, as the listener got them. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Shared by every call in these tests (dialed, second dialed, and accepted), so events of all
     * calls land in one queue; the strings built here must match the literals passed to awaitEvent
     * exactly.
     */
    private final DirectCallListener listener = new DirectCallListener() {
        @Override
        public void onConnected(DirectCall call) {
            events.add("connected");
        }

        @Override
        public void onEnded(DirectCall call) {
            events.add("ended");
        }

        @Override
        public void onReconnecting(DirectCall call) {
            events.add("reconnecting");
        }

        @Override
        public void onReconnected(DirectCall call) {
            events.add("reconnected");
        }

        @Override
        public void onAudioDeviceChanged(DirectCall call, AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
            // The device enum's name is appended, so selecting the earpiece yields "audio device
            // EARPIECE".
            events.add("audio device " + currentAudioDevice);
        }

        @Override
        public void onUserHoldStatusChanged(DirectCall call, boolean isLocalUser, boolean isUserOnHold) {
            // Yields e.g. "hold: local true on hold true" when this side puts the call on hold.
            events.add("hold: local " + isLocalUser + " on hold " + isUserOnHold);
        }
    };

    /**
     * Runs before each test and grants the camera permission on the Robolectric application, since
     * the tests make video calls and capture the local camera view.
     */
    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void mediaSettingsDevicesCustomItemsAndCapture() throws Exception {
        // The returned host is handed to every OtherParty so both sides reach the same server.
        String host = TestSupport.startServer();
        try (OtherParty bob = OtherParty.start("bob", host)) {
            // The callee must have registered before alice signs in and dials, or the dial would
            // have nobody to reach.
            waitFor(bob, "registerPushToken: ok");
            TestSupport.signIn("alice");
            // A device with an earpiece, so there is an audio device to change to.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            // Views are passed through CallOptions so the capture calls later have rendered frames
            // to read.
            SendBirdVideoView localView = new SendBirdVideoView(RuntimeEnvironment.getApplication());
            SendBirdVideoView remoteView = new SendBirdVideoView(RuntimeEnvironment.getApplication());
            // Audio off and the back camera are chosen so the assertions after connecting can tell
            // the options were applied rather than defaults.
            CallOptions options = new CallOptions().setAudioEnabled(false).setFrontCameraAsDefault(false)
                    .setLocalVideoView(localView).setRemoteVideoView(remoteView);
            DirectCall call = dial(new DialParams("bob").setVideoCall(true).setCallOptions(options));
            // Not connected yet: the remote view cannot be captured.
            assertEquals(SendBirdError.ERR_VIDEO_CALL_NOT_CONNECTED_YET, capture(call::captureRemoteVideoView).error.getCode());
            // Both sides are awaited: the local connected event first, then bob's printed line.
            awaitEvent("connected");
            waitFor(bob, "connected: ");

            // Call options reached the peer connection: audio starts off there, the back camera is used.
            assertFalse(call.isLocalAudioEnabled());
            assertEquals(VideoDevice.Position.BACK, call.getCurrentVideoDevice().getPosition());
            // Each microphone or video change is confirmed on bob's side before the next step, so
            // the remote state is known to follow.
            assertTrue(call.unmuteMicrophone());
            waitFor(bob, "remote audio: true");
            assertTrue(call.muteMicrophone());
            assertFalse(call.isLocalAudioEnabled());
            waitFor(bob, "remote audio: false");
            call.stopVideo();
            waitFor(bob, "remote video: false");
            assertFalse(call.isLocalVideoEnabled());
            call.startVideo();
            waitFor(bob, "remote video: true");
            assertTrue(call.isLocalVideoEnabled());

            // Cameras: switch to the other one, then select the back one again.
            assertEquals(2, call.getAvailableVideoDevices().size());
            // complete returns null on success; the call started on the back camera, so one switch
            // lands on the front one.
            assertNull(complete(call::switchCamera));
            assertEquals(VideoDevice.Position.FRONT, call.getCurrentVideoDevice().getPosition());
            // get() is only reached after the size check above found two devices.
            VideoDevice back = call.getAvailableVideoDevices().stream()
                    .filter(d -> d.getPosition() == VideoDevice.Position.BACK).findFirst().get();
            assertNull(complete(h -> call.selectVideoDevice(back, h)));
            assertEquals(back, call.getCurrentVideoDevice());

            // Audio devices: a video call starts on the speaker; the earpiece can be chosen.
            assertEquals(AudioDevice.SPEAKERPHONE, call.getCurrentAudioDevice());
            // The earpiece is listed only because the telephony feature was enabled above.
            assertTrue(call.getAvailableAudioDevices().contains(AudioDevice.EARPIECE));
            // Clearing drops any earlier "audio device" strings, so the wait below can only be
            // satisfied by the event this selection causes.
            events.clear();
            assertNull(complete(h -> call.selectAudioDevice(AudioDevice.EARPIECE, h)));
            awaitEvent("audio device EARPIECE");
            assertEquals(AudioDevice.EARPIECE, call.getCurrentAudioDevice());

            // Capture: bitmaps of the frames the views render (camera 720p here, the stand-in's remote 640x480).
            Bitmap local = capture(call::captureLocalVideoView).bitmap;
            // The local view renders the camera at 1280x720.
            assertEquals(1280, local.getWidth());
            assertEquals(720, local.getHeight());
            Bitmap remote = capture(call::captureRemoteVideoView).bitmap;
            assertEquals(640, remote.getWidth());
            assertEquals(480, remote.getHeight());

            // Custom items, on the call and by call id: stored by the server, seen by the other side.
            Items updated = items(h -> call.updateCustomItems(new TreeMap<>(Map.of("a", "1", "b", "2")), h));
            assertNull(updated.error);
            assertEquals(Map.of("a", "1", "b", "2"), updated.items);
            waitFor(bob, "custom items updated: [a, b] {a=1, b=2}");
            // Updating by call id merges with what the server holds, so the result has all three
            // keys.
            Items byId = items(h -> SendBirdCall.updateCustomItems(call.getCallId(), Map.of("c", "3"), h));
            assertNull(byId.error);
            assertEquals(Map.of("a", "1", "b", "2", "c", "3"), byId.items);
            waitFor(bob, "custom items updated: [c] {a=1, b=2, c=3}");
            // A delete reports the removed keys in keys; items is not checked here.
            Items deleted = items(h -> call.deleteCustomItems(Collections.singleton("a"), h));
            assertEquals(List.of("a"), deleted.keys);
            waitFor(bob, "custom items deleted: [a] {b=2, c=3}");
            Items deletedById = items(h -> SendBirdCall.deleteCustomItems(call.getCallId(), Collections.singleton("b"), h));
            assertEquals(Map.of("c", "3"), deletedById.items);
            waitFor(bob, "custom items deleted: [b] {c=3}");
            // With only c left, deleting all reports c to bob and leaves an empty map.
            Items all = items(call::deleteAllCustomItems);
            assertEquals(Map.of(), all.items);
            waitFor(bob, "custom items deleted: [c] {}");
            // The call's own copy of the items is empty as well, not just the server's reply.
            assertEquals(Map.of(), call.getCustomItems());
            // A call this device does not hold: the server's error reaches the handler.
            Items unknown = items(h -> SendBirdCall.updateCustomItems("no-such-call", Map.of("a", "1"), h));
            assertNotNull(unknown.error);
            assertNull(unknown.items);
            Items unknownDelete = items(h -> SendBirdCall.deleteAllCustomItems("no-such-call", h));
            assertNotNull(unknownDelete.error);

            // Ending from this side must show as "completed" on bob's side.
            call.end();
            awaitEvent("ended");
            waitFor(bob, "ended: completed");
        }
    }

    @Test
    public void holdScreenShareAndHoldActiveCall() throws Exception {
        String host = TestSupport.startServer();
        // Both parties are closed when the block exits, in reverse order of opening.
        try (OtherParty bob = OtherParty.start("bob", host); OtherParty carol = OtherParty.start("carol", host)) {
            waitFor(bob, "registerPushToken: ok");
            waitFor(carol, "registerPushToken: ok");
            TestSupport.signIn("alice");
            SendBirdVideoView localView = new SendBirdVideoView(RuntimeEnvironment.getApplication());
            // Only a local view is set; this test captures only the local side.
            DirectCall call = dial(new DialParams("bob").setVideoCall(true).setCallOptions(new CallOptions().setLocalVideoView(localView)));
            awaitEvent("connected");
            waitFor(bob, "connected: ");

            // Screen share swaps the camera for the screen, at the screen's size; stopping brings the camera back.
            assertNull(complete(h -> call.startScreenShare(new Intent(), h)));
            assertTrue(call.isLocalScreenShareEnabled());
            // Starting a second time while sharing fails; the code is checked as a number.
            assertEquals(1800622, complete(h -> call.startScreenShare(new Intent(), h)).getCode());
            // The shared frame is as large as the system display, which shows the screen replaced
            // the camera as the source.
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            Bitmap shared = capture(call::captureLocalVideoView).bitmap;
            assertEquals(screen.widthPixels, shared.getWidth());
            assertEquals(screen.heightPixels, shared.getHeight());
            assertNull(complete(call::stopScreenShare));
            assertFalse(call.isLocalScreenShareEnabled());
            // Stopping again when not sharing also fails with its own numeric code.
            assertEquals(1800623, complete(call::stopScreenShare).getCode());
            Bitmap camera = capture(call::captureLocalVideoView).bitmap;
            // Back on the camera the frame is wider than tall, as with the 1280x720 camera above.
            assertTrue(camera.getWidth() > camera.getHeight());

            // Hold: both sides hear of it; a second hold, capture and screen share are refused meanwhile.
            assertEquals(SendBirdError.ERR_DIRECT_CALL_NOT_HELD, complete(h -> call.unhold(false, h)).getCode());
            assertNull(complete(call::hold));
            assertTrue(call.isOnHold());
            awaitEvent("hold: local true on hold true");
            // Bob's line adds the call's own hold state after the callback's two flags.
            waitFor(bob, "hold: local false on hold true call on hold true");
            assertEquals(SendBirdError.ERR_DIRECT_CALL_ALREADY_HOLD, complete(call::hold).getCode());
            assertEquals(SendBirdError.ERR_CALL_ON_HOLD, capture(call::captureLocalVideoView).error.getCode());
            assertEquals(SendBirdError.ERR_CALL_ON_HOLD, complete(h -> call.startScreenShare(new Intent(), h)).getCode());
            // Microphone and video turned off during hold stay off at unhold, and can be turned on again.
            assertTrue(call.muteMicrophone());
            call.stopVideo();
            waitFor(bob, "remote audio: false");
            waitFor(bob, "remote video: false");
            // Every unhold in these tests passes false.
            assertNull(complete(h -> call.unhold(false, h)));
            assertFalse(call.isOnHold());
            awaitEvent("hold: local true on hold false");
            waitFor(bob, "hold: local false on hold false call on hold false");
            assertFalse(call.isLocalAudioEnabled());
            assertFalse(call.isLocalVideoEnabled());
            assertTrue(call.unmuteMicrophone());
            waitFor(bob, "remote audio: true");
            call.startVideo();
            waitFor(bob, "remote video: true");
            assertNotNull(capture(call::captureLocalVideoView).bitmap);

            // Dialing another callee with holdActiveCall holds the call in progress instead of ending it.
            events.clear();
            // The listener is also set on this second call, so its "ended" event arrives in the
            // same queue.
            DirectCall second = dial(new DialParams("carol").setHoldActiveCall(true));
            // This hold event comes from the first call, held by the new dial.
            awaitEvent("hold: local true on hold true");
            assertTrue(call.isOnHold());
            assertTrue(call.isOngoing());
            waitFor(carol, "connected: ");
            // The "ended" awaited next belongs to the second call; the first stays ongoing on hold
            // until unheld below.
            second.end();
            awaitEvent("ended");
            waitFor(carol, "ended: completed");
            assertNull(complete(h -> call.unhold(false, h)));
            awaitEvent("hold: local true on hold false");

            // Accepting a call with holdActiveCall holds the call in progress too.
            SendBirdCall.addListener("test", new SendBirdCallListener() {
                @Override
                public void onRinging(DirectCall incoming) {
                    // The listener is set before accepting, so the accepted call's hold and end
                    // events reach the queue.
                    incoming.setListener(listener);
                    incoming.accept(new AcceptParams().setHoldActiveCall(true));
                }
            });
            // This party is started with alice as an extra argument; the incoming call it causes
            // goes through onRinging above.
            try (OtherParty dave = OtherParty.start("dave", host, "alice")) {
                awaitEvent("hold: local true on hold true");
                assertTrue(call.isOnHold());
                assertTrue(call.isOngoing());
                // Dave's side reports "ended: completed" first, then the local "ended" of the
                // accepted call is awaited.
                waitFor(dave, "ended: completed");
                awaitEvent("ended");
            }
            // The first call was held by accepting, so it is unheld before ending it.
            assertNull(complete(h -> call.unhold(false, h)));
            call.end();
            waitFor(bob, "ended: completed");
        }
    }

    @Test
    public void reconnectionAndConnectionQuality() throws Exception {
        String host = TestSupport.startServer();
        try (OtherParty bob = OtherParty.start("bob", host)) {
            waitFor(bob, "registerPushToken: ok");
            TestSupport.signIn("alice");
            // A voice call; no video options are set.
            DirectCall call = dial(new DialParams("bob"));
            BlockingQueue<ConnectionMetrics> metrics = new LinkedBlockingQueue<>();
            // The quality listener is set before the call connects, so the first sample is
            // collected.
            call.setConnectionQualityListener(ConnectionQualityMonitoringMode.FREQUENCY, metrics::add);
            awaitEvent("connected");
            waitFor(bob, "connected: ");

            // Metrics from the stats: loopback has no loss, delay nor jitter.
            ConnectionMetrics first = poll(metrics);
            // Only the MOS presence is checked; RTT, jitter and loss are expected to be exactly
            // zero.
            assertNotNull(first.getMos());
            assertEquals(0.0, first.getRtt(), 0.0);
            assertEquals(0.0, first.getJitter(), 0.0);
            assertEquals(0.0, first.getPacketLostRate(), 0.0);

            // setNetworkAvailable is static and affects every peer connection in this JVM, so the
            // finally block always restores it.
            try {
                // A short drop: ICE comes back by itself.
                PeerConnection.setNetworkAvailable(false);
                awaitEvent("reconnecting");
                PeerConnection.setNetworkAvailable(true);
                awaitEvent("reconnected");

                // A drop long enough for ICE to fail: this side (the caller) restarts ICE, the callee answers.
                PeerConnection.setNetworkAvailable(false);
                // On this longer drop bob also reports reconnecting, unlike the short drop where
                // only this side's events are awaited.
                awaitEvent("reconnecting");
                waitFor(bob, "reconnecting: ");
                PeerConnection.setNetworkAvailable(true);
                awaitEvent("reconnected");
                waitFor(bob, "reconnected: ");
            } finally {
                // Restores the network even when an await above fails.
                PeerConnection.setNetworkAvailable(true);
            }
            call.end();
            awaitEvent("ended");
            waitFor(bob, "ended: completed");
        }
    }

    // ---- helpers: each waits while running what the SDK posts to the main looper

    private DirectCall dial(DialParams params) {
        // Holds either the exception or the call, whichever the dial handler received.
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.dial(params, (call, e) -> {
            if (call != null) {
                // The listener is attached inside the handler, before the test goes on to await
                // any event.
                call.setListener(listener);
            }
            result.set(e != null ? e : call);
            done.countDown();
        });
        TestSupport.await(done);
        // Fails for an exception and also when the handler got neither a call nor an error (result
        // null).
        if (!(result.get() instanceof DirectCall)) {
            fail("dial failed: " + result.get());
        }
        return (DirectCall) result.get();
    }

    /**
     * Each loop pass runs the main looper, then polls for 10 ms; strings that do not match are
     * consumed and lost, so an event awaited out of order never matches.
     */
    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String next = events.poll(10, TimeUnit.MILLISECONDS);
            if (event.equals(next)) {
                return;
            }
        }
        fail("no event \"" + event + "\"");
    }

    /**
     * Returns the first item delivered; fail throws, so the trailing return only satisfies Java's
     * rule that the method return a value.
     */
    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T next = queue.poll(10, TimeUnit.MILLISECONDS);
            if (next != null) {
                return next;
            }
        }
        fail("nothing delivered");
        return null;
    }

    /** Waits for the other party's printed line while this side's main looper keeps running. */
    private static void waitFor(OtherParty party, String text) {
        // party.waitFor blocks, so it runs on its own thread while this thread waits in
        // TestSupport.await.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            try {
                party.waitFor(text);
            } catch (Throwable t) {
                // Any throwable, including an assertion from the party, is stored and rethrown on
                // the test thread.
                failure.set(t);
            }
            done.countDown();
        });
        // A daemon thread cannot keep the JVM alive if the party never prints the line.
        waiter.setDaemon(true);
        waiter.start();
        TestSupport.await(done);
        if (failure.get() != null) {
            // Only the message is kept; the original stack trace is dropped.
            throw new AssertionError(failure.get().getMessage());
        }
    }

    /**
     * Returns null when the operation succeeded, otherwise the exception passed to the handler.
     */
    private static SendBirdException complete(Consumer<CompletionHandler> action) {
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        action.accept(e -> {
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        return error.get();
    }

    /**
     * Holds both arguments of the capture handler, as the handler received them.
     */
    private static final class Captured {
        Bitmap bitmap;
        SendBirdException error;
    }

    /**
     * The handler's bitmap and error are copied as given; callers read whichever they expect.
     */
    private static Captured capture(Consumer<CaptureVideoViewHandler> action) {
        Captured captured = new Captured();
        CountDownLatch done = new CountDownLatch(1);
        action.accept((bitmap, e) -> {
            captured.bitmap = bitmap;
            captured.error = e;
            done.countDown();
        });
        TestSupport.await(done);
        return captured;
    }

    /**
     * Holds what the custom-items handler received: items, the affected keys (read after deletes),
     * and the error.
     */
    private static final class Items {
        Map<String, String> items;
        List<String> keys;
        SendBirdException error;
    }

    /**
     * Every test call reads a result only after the handler has counted the latch down.
     */
    private static Items items(Consumer<CustomItemsHandler> action) {
        Items result = new Items();
        CountDownLatch done = new CountDownLatch(1);
        action.accept((items, keys, e) -> {
            result.items = items;
            result.keys = keys;
            result.error = e;
            done.countDown();
        });
        TestSupport.await(done);
        return result;
    }
}
