/*
 * Tests rooms between this JVM, signed in as alice, and RoomExample run in a child JVM as the
 * other party. Before each test, the setup grants the camera, declares the telephony feature,
 * starts the test server and signs alice in. Each test creates or enters rooms through helpers
 * that turn SDK callbacks into blocking waits: a latch plus an AtomicReference passed to
 * TestSupport.await. Bob's side is checked against the lines the child prints through
 * OtherParty.waitFor. Alice's side is checked through Events, a RoomListener that records matching
 * short lines and runs the main looper while it waits. Most tests delete their rooms and wait for
 * bob to report the deletion.
 */
package com.sendbird.calls.example;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sendbird.calls.AudioDevice;
import com.sendbird.calls.EnterParams;
import com.sendbird.calls.LocalParticipant;
import com.sendbird.calls.Participant;
import com.sendbird.calls.RemoteParticipant;
import com.sendbird.calls.Room;
import com.sendbird.calls.RoomInvitation;
import com.sendbird.calls.Range;
import com.sendbird.calls.RoomListQuery;
import com.sendbird.calls.RoomListener;
import com.sendbird.calls.RoomParams;
import com.sendbird.calls.RoomState;
import com.sendbird.calls.RoomType;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.SendBirdVideoView;
import com.sendbird.calls.TestSupport;
import com.sendbird.calls.handler.CustomItemsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rooms between this test (alice) and the room example run as the other party (bob). */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Set before each test and passed to every child process as its server address.
     */
    private String host;

    @Before
    public void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a phone: it has an earpiece
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The server must be started before signIn, which needs it.
        host = TestSupport.startServer();
        TestSupport.signIn("alice");
    }

    @Test
    public void enterSeeEachOtherExitAndDelete() throws Exception {
        Room room = createAndEnter(RoomType.SMALL_ROOM_FOR_VIDEO);
        Events events = new Events(room);
        // Given a room id, the example enters that room as bob instead of waiting for an
        // invitation.
        try (OtherParty bob = OtherParty.start(RoomExample.class, "bob", host, room.getRoomId())) {
            bob.waitFor("enter: ok");
            bob.waitFor("present: alice");
            events.waitFor("entered: bob");
            events.waitFor("stream started: bob");
            bob.waitFor("stream started: alice");
            assertEquals("bob", room.getRemoteParticipants().get(0).getUser().getUserId());
            // getParticipants includes the local participant, so alice and bob make two, while
            // getRemoteParticipants holds bob only.
            assertEquals(2, room.getParticipants().size());

            room.exit();
            // After exit the room has no local participant until alice enters again.
            assertNull(room.getLocalParticipant());
            bob.waitFor("exited: alice");

            // Re-entering with a null handler; success is seen only through bob's "entered: alice"
            // line.
            room.enter(new EnterParams(), null);
            bob.waitFor("entered: alice");
            delete(room);
            events.waitFor("deleted");
            bob.waitFor("deleted");
        }
    }

    @Test
    public void muteStopVideoViewsAndAudioDevice() throws Exception {
        Room room = createAndEnter(RoomType.SMALL_ROOM_FOR_VIDEO);
        Events events = new Events(room);
        try (OtherParty bob = OtherParty.start(RoomExample.class, "bob", host, room.getRoomId())) {
            // Both streams must have started before video views can get frames.
            events.waitFor("stream started: bob");
            bob.waitFor("stream started: alice");
            SendBirdVideoView remoteView = new SendBirdVideoView(RuntimeEnvironment.getApplication());
            room.getRemoteParticipants().get(0).setVideoView(remoteView);
            // The remote view must show a frame of bob's video before the local view is set.
            awaitFrame(remoteView);
            LocalParticipant me = room.getLocalParticipant();
            SendBirdVideoView localView = new SendBirdVideoView(RuntimeEnvironment.getApplication());
            me.setVideoView(localView);
            awaitFrame(localView);

            // Each mute or video toggle changes the local state at once and reaches bob as an
            // audio or video settings line with the new value.
            me.muteMicrophone();
            assertFalse(me.isAudioEnabled());
            bob.waitFor("audio: alice false");
            me.unmuteMicrophone();
            bob.waitFor("audio: alice true");
            me.stopVideo();
            assertFalse(me.isVideoEnabled());
            bob.waitFor("video: alice false");
            me.startVideo();
            bob.waitFor("video: alice true");

            // The speakerphone is the starting device; the telephony feature set before the test
            // is what puts the earpiece in the available set.
            assertEquals(AudioDevice.SPEAKERPHONE, room.getCurrentAudioDevice());
            assertTrue(room.getAvailableAudioDevices().contains(AudioDevice.EARPIECE));
            AtomicReference<SendBirdException> error = new AtomicReference<>();
            CountDownLatch selected = new CountDownLatch(1);
            room.selectAudioDevice(AudioDevice.EARPIECE, e -> {
                error.set(e);
                selected.countDown();
            });
            TestSupport.await(selected);
            assertNull(error.get());
            // The change is seen both through the listener's onAudioDeviceChanged and through
            // getCurrentAudioDevice.
            events.waitFor("audio device: EARPIECE");
            assertEquals(AudioDevice.EARPIECE, room.getCurrentAudioDevice());
            delete(room);
            bob.waitFor("deleted");
        }
    }

    @Test
    public void customItemsUpdateDeleteFetch() throws Exception {
        Room room = createAndEnter(RoomType.SMALL_ROOM_FOR_VIDEO);
        try (OtherParty bob = OtherParty.start(RoomExample.class, "bob", host, room.getRoomId())) {
            bob.waitFor("stream started: alice");
            Map<String, String> items = new HashMap<>();
            items.put("color", "red");
            items.put("size", "5");
            // customItems returns the handler's items as element 0 and its affected keys as
            // element 1.
            List<Object> updated = customItems(h -> room.updateCustomItems(items, h));
            assertEquals(items, updated.get(0));
            // The affected keys come back as a list, so both sides are compared as sets to ignore
            // their order.
            assertEquals(new HashSet<>(items.keySet()), new HashSet<>((List<?>) updated.get(1)));
            assertEquals(items, room.getCustomItems());
            bob.waitFor("custom items updated: [");

            // Deleting "size" from {color=red, size=5} leaves {color=red}, and only "size" is
            // reported as affected.
            List<Object> deleted = customItems(h -> room.deleteCustomItems(Collections.singleton("size"), h));
            assertEquals(Collections.singletonMap("color", "red"), deleted.get(0));
            assertEquals(Collections.singletonList("size"), deleted.get(1));
            bob.waitFor("custom items deleted: [size]");

            // A fetch from the server must agree with the locally cached items after the delete.
            List<Object> fetched = customItems(room::fetchCustomItems);
            assertEquals(Collections.singletonMap("color", "red"), fetched.get(0));
            assertEquals(Collections.singletonMap("color", "red"), room.getCustomItems());
            delete(room);
            bob.waitFor("deleted");
        }
    }

    @Test
    public void invitationsAcceptedCanceledDeclined() throws Exception {
        Room room = createAndEnter(RoomType.SMALL_ROOM_FOR_VIDEO);
        Events events = new Events(room);
        // Started without a room id, the example waits for an invitation, which it accepts while
        // it is in no room.
        try (OtherParty bob = OtherParty.start(RoomExample.class, "bob", host)) {
            bob.waitFor("registerPushToken: ok");
            // invite also checks that the SDK caches the sent invitation under its id.
            RoomInvitation invitation = invite(room, "bob");
            assertEquals("alice", invitation.getInviter().getUserId());
            bob.waitFor("invitation received: " + room.getRoomId() + " from alice");
            events.waitFor("invitation accepted: bob");
            events.waitFor("entered: bob");

            // bob is in this room already, so he leaves this one unanswered and alice cancels it
            RoomInvitation again = invite(room, "bob");
            CountDownLatch canceled = new CountDownLatch(1);
            AtomicReference<SendBirdException> error = new AtomicReference<>();
            again.cancel(e -> {
                error.set(e);
                canceled.countDown();
            });
            TestSupport.await(canceled);
            assertNull(error.get());
            bob.waitFor("invitation canceled: " + room.getRoomId());

            // bob is busy, so he declines an invitation to another room
            Room other = createAndEnter(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY);
            Events otherEvents = new Events(other);
            invite(other, "bob");
            otherEvents.waitFor("invitation declined: bob");
            delete(other);
            delete(room);
            bob.waitFor("deleted");
        }
    }

    @Test
    public void enteringWithKickSiblingsDisconnectsTheOtherDevice() throws Exception {
        Room room = createRoom(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY);
        // The child signs in as alice too, so the same user is in the room from two devices.
        try (OtherParty otherDevice = OtherParty.start(RoomExample.class, "alice", host, room.getRoomId())) {
            otherDevice.waitFor("enter: ok");
            enter(room, new EnterParams().setKickSiblings(true));
            // waitFor returns the whole printed line, so its ending shows which participant the
            // error was about.
            assertTrue(otherDevice.waitFor("error: 1800707").endsWith("participant: alice"));
            // After the kick only this device is left in the room, according to a fresh fetch.
            assertEquals(1, fetch(room.getRoomId()).getParticipants().size());
            delete(room);
        }
    }

    @Test
    public void createFetchAndListRooms() {
        Room video = createRoom(RoomType.SMALL_ROOM_FOR_VIDEO);
        Room audio = createRoom(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY);
        enter(audio, new EnterParams());
        Room fetched = fetch(video.getRoomId());
        // Fetching a room already created here returns the same cached Room object.
        assertSame(video, fetched);
        assertEquals(RoomType.SMALL_ROOM_FOR_VIDEO, fetched.getType());
        assertEquals("alice", fetched.getCreatedBy());

        // Of the two rooms, only the audio room matches every filter: type, open state, at least
        // one participant (alice entered it) and created by alice.
        List<Room> page = next(SendBirdCall.createRoomListQuery(new RoomListQuery.Params().setType(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY)
                .setState(RoomState.OPEN).setRangeForCurrentParticipantCount(Range.greaterThanOrEqualTo(1))
                .setCreatedByUserIds(Collections.singletonList("alice"))));
        assertEquals(Collections.singletonList(audio), page);

        // With a limit of 1 and two room ids, the query needs two pages, and hasNext is true only
        // after the first.
        RoomListQuery query = SendBirdCall.createRoomListQuery(new RoomListQuery.Params().setLimit(1)
                .setRoomIds(Arrays.asList(video.getRoomId(), audio.getRoomId())));
        assertEquals(Collections.singletonList(audio), next(query));
        assertTrue(query.hasNext());
        assertEquals(Collections.singletonList(video), next(query));
        assertFalse(query.hasNext());
        delete(video);
        delete(audio);
    }

    private static RoomInvitation invite(Room room, String inviteeId) {
        AtomicReference<RoomInvitation> sent = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        room.sendInvitation(inviteeId, (invitation, e) -> {
            sent.set(invitation);
            done.countDown();
        });
        TestSupport.await(done);
        // The SDK's lookup by invitation id must return the very object handed to the send
        // callback.
        assertSame(sent.get(), SendBirdCall.getRoomInvitation(sent.get().getRoomInvitationId()));
        return sent.get();
    }

    /**
     * The consumer makes one SDK call with the handler; an error in the handler fails the
     * assertion, and the items and keys are kept in that order.
     */
    private static List<Object> customItems(java.util.function.Consumer<CustomItemsHandler> call) {
        List<Object> result = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        call.accept((items, keys, e) -> {
            assertNull(e);
            result.add(items);
            result.add(keys);
            done.countDown();
        });
        TestSupport.await(done);
        return result;
    }

    private static List<Room> next(RoomListQuery query) {
        List<Room> rooms = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Collects one page only; the caller decides whether to call next again.
        query.next((list, e) -> {
            assertNull(e);
            rooms.addAll(list);
            done.countDown();
        });
        TestSupport.await(done);
        return rooms;
    }

    private static Room fetch(String roomId) {
        AtomicReference<Room> fetched = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.fetchRoomById(roomId, (room, e) -> {
            fetched.set(room);
            done.countDown();
        });
        TestSupport.await(done);
        return fetched.get();
    }

    private static void awaitFrame(SendBirdVideoView view) {
        // Runs the looper first so the view is already bound when the frame listener is added, and
        // the listener is not reset by the binding.
        shadowOf(Looper.getMainLooper()).idle(); // the view is bound (and its listeners reset) on the UI thread
        CountDownLatch frame = new CountDownLatch(1);
        view.addFrameListener(bitmap -> frame.countDown(), 1f);
        TestSupport.await(frame);
    }

    private static void delete(Room room) {
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The room's state is DELETED once the delete callback has run.
        room.delete(e -> {
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        assertNull(error.get());
        assertEquals(RoomState.DELETED, room.getState());
    }

    private static Room createRoom(RoomType type) {
        AtomicReference<Room> created = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.createRoom(new RoomParams().setRoomType(type), (room, e) -> {
            created.set(room);
            done.countDown();
        });
        TestSupport.await(done);
        Room room = created.get();
        assertEquals(type, room.getType());
        // A newly created room is in the SDK's cache under its id.
        assertSame(room, SendBirdCall.getCachedRoom(room.getRoomId()));
        return room;
    }

    private static void enter(Room room, EnterParams params) {
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch entered = new CountDownLatch(1);
        room.enter(params, e -> {
            error.set(e);
            entered.countDown();
        });
        TestSupport.await(entered);
        assertNull(error.get());
        // Entering sets the local participant, which must be alice.
        assertEquals("alice", room.getLocalParticipant().getUser().getUserId());
    }

    private static Room createAndEnter(RoomType type) {
        Room room = createRoom(type);
        enter(room, new EnterParams());
        return room;
    }

    /** The room's listener events, as short lines like the room example prints. */
    static final class Events implements RoomListener {
        /**
         * Listener calls and waitFor share this list, so every access that changes it or scans it
         * holds the Events monitor.
         */
        private final List<String> lines = new ArrayList<>();

        Events(Room room) {
            // Registered under the key "test", one Events per room, so each room's events stay
            // apart.
            room.addListener("test", this);
        }

        synchronized void add(String line) {
            lines.add(line);
        }

        /**
         * Scans the lines under the lock, then runs the main looper so that posted listener calls
         * can add lines, and sleeps 20 ms between rounds; it fails after 30 s with every line
         * seen.
         */
        void waitFor(String text) {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                synchronized (this) {
                    for (String line : lines) {
                        if (line.contains(text)) {
                            return;
                        }
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            fail("no event \"" + text + "\"; got " + lines);
        }

        @Override
        public void onRemoteParticipantEntered(RemoteParticipant participant) {
            add("entered: " + participant.getUser().getUserId());
        }

        @Override
        public void onRemoteParticipantExited(RemoteParticipant participant) {
            add("exited: " + participant.getUser().getUserId());
        }

        @Override
        public void onRemoteParticipantStreamStarted(RemoteParticipant participant) {
            add("stream started: " + participant.getUser().getUserId());
        }

        @Override
        public void onRemoteVideoSettingsChanged(RemoteParticipant participant) {
            // The same format as bob's lines, such as "video: bob false", so tests can wait on
            // either side with the same text.
            add("video: " + participant.getUser().getUserId() + " " + participant.isVideoEnabled());
        }

        @Override
        public void onRemoteAudioSettingsChanged(RemoteParticipant participant) {
            add("audio: " + participant.getUser().getUserId() + " " + participant.isAudioEnabled());
        }

        @Override
        public void onAudioDeviceChanged(Room room, AudioDevice current, Set<? extends AudioDevice> available) {
            // Only the new current device is kept; the available set is not recorded.
            add("audio device: " + current);
        }

        @Override
        public void onError(SendBirdException e, Participant participant) {
            // The line holds just the error's code; the participant is not recorded.
            add("error: " + e.getCode());
        }

        @Override
        public void onInvitationAccepted(RoomInvitation invitation) {
            add("invitation accepted: " + invitation.getInvitee().getUserId());
        }

        @Override
        public void onInvitationDeclined(RoomInvitation invitation) {
            add("invitation declined: " + invitation.getInvitee().getUserId());
        }

        @Override
        public void onDeleted() {
            add("deleted");
        }
    }
}
