/*
 * Tests room rules under Robolectric. Before each test, alice signs in and a room is created, and
 * a listener records selected callbacks as strings in events. Tests then drive the room through
 * its public calls, or through push(), which builds a push message as JSON, parses it with
 * CommandFactory, hands it to RoomInternal.onEvent and drains the main looper. Assertions compare
 * the recorded event list and the room's state. Pushes only make sense after enter(), which each
 * push-based test calls first.
 */
package com.sendbird.calls;

import android.Manifest;
import android.os.Looper;

import com.sendbird.calls.handler.CustomItemsHandler;
import com.sendbird.calls.internal.command.CommandFactory;
import com.sendbird.calls.internal.command.RoomPushCommand;
import com.sendbird.calls.internal.room.RoomInternal;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.PeerConnection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules room jobs rest on, in one process: entering, exiting, stale participant events, older custom items, a lost stream. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {
    /**
     * Assertions compare the whole list, so both the order of callbacks and any unexpected extra
     * callback make a test fail.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set in createRoom before each test, to the room the createRoom handler received.
     */
    private Room room;

    @Before
    public void createRoom() throws Exception {
        // The camera permission is granted to the Robolectric application before sign-in and room
        // creation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.signIn("alice");
        AtomicReference<Room> created = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The handler does not check the error; created holds whatever room the handler was given.
        SendBirdCall.createRoom(new RoomParams(), (r, e) -> {
            created.set(r);
            done.countDown();
        });
        TestSupport.await(done);
        room = created.get();
        // Only entered, exited, audio settings, disconnected, reconnected and custom-items
        // callbacks add to events; stream-started, video settings, audio device and error
        // callbacks record nothing.
        room.addListener("rules", new RoomListener() {
            @Override
            public void onRemoteParticipantEntered(RemoteParticipant participant) {
                events.add("entered " + participant.getParticipantId());
            }

            @Override
            public void onRemoteParticipantExited(RemoteParticipant participant) {
                events.add("exited " + participant.getParticipantId());
            }

            @Override
            public void onRemoteParticipantStreamStarted(RemoteParticipant participant) {}

            @Override
            public void onRemoteVideoSettingsChanged(RemoteParticipant participant) {}

            @Override
            public void onRemoteAudioSettingsChanged(RemoteParticipant participant) {
                events.add("audio " + participant.getParticipantId());
            }

            @Override
            public void onAudioDeviceChanged(Room room, AudioDevice current, Set<? extends AudioDevice> available) {}

            @Override
            public void onError(SendBirdException e, Participant participant) {}

            @Override
            public void onLocalParticipantDisconnected(LocalParticipant participant) {
                events.add("disconnected");
            }

            @Override
            public void onLocalParticipantReconnected(LocalParticipant participant) {
                events.add("reconnected");
            }

            @Override
            public void onCustomItemsUpdated(List<String> updatedKeys) {
                events.add("custom items updated " + updatedKeys);
            }
        });
    }

    @Test
    public void enteringTwiceEntersOnceAndExitNeedsAnEnteredRoom() throws Exception {
        // exit() before any enter() throws synchronously with ERR_PARTICIPANT_NOT_IN_ROOM.
        try {
            room.exit();
            fail("exit() before enter() must throw");
        } catch (SendBirdException e) {
            assertEquals(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM, e.getCode());
        }
        AtomicReference<SendBirdException> invitationError = new AtomicReference<>();
        CountDownLatch invited = new CountDownLatch(1);
        // sendInvitation does not throw when the user is not in the room; it reports the same code
        // through its handler.
        room.sendInvitation("bob", (invitation, e) -> {
            invitationError.set(e);
            invited.countDown();
        });
        TestSupport.await(invited);
        assertEquals(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM, invitationError.get().getCode());

        // a second enter while the first is on its way, and a third once entered, succeed without entering again
        List<SendBirdException> errors = new ArrayList<>();
        // The count is 2 because both overlapping enter calls must report before the test goes on.
        CountDownLatch entered = new CountDownLatch(2);
        room.enter(new EnterParams(), e -> {
            errors.add(e);
            entered.countDown();
        });
        room.enter(new EnterParams(), e -> {
            errors.add(e);
            entered.countDown();
        });
        TestSupport.await(entered);
        CountDownLatch again = new CountDownLatch(1);
        room.enter(new EnterParams(), e -> {
            errors.add(e);
            again.countDown();
        });
        TestSupport.await(again);
        // Besides requiring null errors, the list size of three shows that each handler was called
        // exactly once.
        assertEquals(Arrays.asList(null, null, null), errors);
        String me = room.getLocalParticipant().getParticipantId();
        CountDownLatch fetched = new CountDownLatch(1);
        // The fetch result is ignored; it refreshes this room from the server. A participant count
        // of one then shows the repeated enters made no second participant.
        SendBirdCall.fetchRoomById(room.getRoomId(), (r, e) -> fetched.countDown());
        TestSupport.await(fetched);
        assertEquals(1, room.getParticipants().size());
        assertEquals(me, room.getLocalParticipant().getParticipantId());

        // After a successful enter, exit() does not throw and clears the local participant.
        room.exit();
        assertNull(room.getLocalParticipant());
    }

    @Test
    public void participantEventsStampedAtOrBeforeAnExitAreIgnored() {
        enter();
        // Bob's stay is stamped by updated_at: entered at 1000, exited at 2000.
        push("participant_entered", participant("p-bob", 1000));
        push("participant_exited", participant("p-bob", 2000));
        // late events of the same stay, delivered after its exit
        push("participant_entered", participant("p-bob", 1500));
        // Stamped 2000, equal to the exit stamp, so it is dropped as well: the rule is at or
        // before, not strictly before.
        push("participant_audio_status_changed", participant("p-bob", 2000), "\"on\":false");
        assertTrue(room.getRemoteParticipants().isEmpty());
        // entering again later is new
        push("participant_entered", participant("p-bob", 3000));
        push("participant_audio_status_changed", participant("p-bob", 3100), "\"on\":false");
        // Exactly one entered and one exited event for the first stay shows that the late pushes
        // reached no listener.
        assertEquals(Arrays.asList("entered p-bob", "exited p-bob", "entered p-bob", "audio p-bob"), events);
        assertEquals(1, room.getRemoteParticipants().size());
    }

    @Test
    public void customItemsOlderThanTheLastChangeAreRefused() {
        enter();
        CountDownLatch updated = new CountDownLatch(1);
        // The local update sets the item and its time becomes the last change that later pushes
        // are compared with.
        room.updateCustomItems(Collections.singletonMap("color", "red"), (items, keys, e) -> updated.countDown());
        TestSupport.await(updated);
        assertEquals(Collections.singletonMap("color", "red"), room.getCustomItems());

        // affected_at 1 is older than the local update, so the push is refused and the value stays
        // red.
        push("custom_items_updated", null, "\"custom_items\":{\"color\":\"blue\"},\"updated\":[\"color\"],\"affected_at\":1");
        assertEquals(Collections.singletonMap("color", "red"), room.getCustomItems());
        // Sixty seconds ahead of the current clock, so this push is newer than the local update
        // however long the test has taken.
        long later = System.currentTimeMillis() + 60_000;
        push("custom_items_updated", null, "\"custom_items\":{\"color\":\"green\"},\"updated\":[\"color\"],\"affected_at\":" + later);
        assertEquals(Collections.singletonMap("color", "green"), room.getCustomItems());
        // The single entry shows that neither the local update nor the refused push fired
        // onCustomItemsUpdated; only the accepted push did.
        assertEquals(Collections.singletonList("custom items updated [color]"), events);
    }

    @Test
    public void aFetchedRoomBringsItsCustomItemsAndErrorsReachTheHandler() throws Exception {
        // another user's client sets an item; this room, not entered, hears no push of it
        String login = TestSupport.http("POST", "/v1/users/dave/login", "{\"app_id\":\"" + TestSupport.APP_ID + "\"}");
        // The session token comes from the login response of the raw HTTP call, not from the SDK.
        String token = JsonParser.parseString(login).getAsJsonObject().get("sbcall_session_token").getAsString();
        // Dave sets the item with his own session token, so this client gets no push for the
        // change.
        TestSupport.http("PUT", "/v1/rooms/" + room.getRoomId() + "/custom_items", "{\"custom_items\":{\"while-out\":\"yes\"}}", token);
        CountDownLatch fetched = new CountDownLatch(1);
        // The handler ignores its arguments; the assertion below reads the items from the same
        // room object, so the fetch updated that instance.
        SendBirdCall.fetchRoomById(room.getRoomId(), (r, e) -> fetched.countDown());
        TestSupport.await(fetched);
        assertEquals(Collections.singletonMap("while-out", "yes"), room.getCustomItems());

        CountDownLatch signedOut = new CountDownLatch(1);
        // After sign-out, each custom-items call must fail through its handler rather than throw.
        SendBirdCall.deauthenticate(e -> signedOut.countDown());
        TestSupport.await(signedOut);
        List<SendBirdException> errors = new ArrayList<>();
        // The count is 3, one for each of the update, delete and fetch calls that share this
        // handler.
        CountDownLatch failed = new CountDownLatch(3);
        CustomItemsHandler handler = (items, keys, e) -> {
            assertNull(items);
            errors.add(e);
            failed.countDown();
        };
        room.updateCustomItems(Collections.singletonMap("k", "v"), handler);
        room.deleteCustomItems(Collections.singleton("while-out"), handler);
        room.fetchCustomItems(handler);
        TestSupport.await(failed);
        for (SendBirdException e : errors) {
            assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, e.getCode());
        }
    }

    @Test
    public void aLostLocalStreamReconnects() {
        enter();
        // The network is cut only after the local participant is CONNECTED, so what is lost is a
        // stream that was already established.
        awaitEvent("enter sent its stream", () -> room.getLocalParticipant().getState() == ParticipantState.CONNECTED);
        try {
            // finally restores the network even if the disconnect never comes, so a failure does
            // not leave later tests offline.
            PeerConnection.setNetworkAvailable(false);
            awaitEvent("disconnected", () -> events.contains("disconnected"));
        } finally {
            PeerConnection.setNetworkAvailable(true);
        }
        awaitEvent("reconnected", () -> events.contains("reconnected"));
        // The exact list shows that losing and regaining the network produced no participant,
        // audio or custom-item events.
        assertEquals(Arrays.asList("disconnected", "reconnected"), events);
    }

    /**
     * Polls the condition, draining the main looper each round so posted callbacks can run, then
     * sleeps 20 ms. It fails after 20 seconds.
     */
    private static void awaitEvent(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an assertion error so the test stops instead of
                // polling on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Enters with video disabled and waits for the handler. The error passed to the handler is
     * ignored.
     */
    private void enter() {
        CountDownLatch entered = new CountDownLatch(1);
        room.enter(new EnterParams().setVideoEnabled(false), e -> entered.countDown());
        TestSupport.await(entered);
    }

    /**
     * Every participant is bob with a fixed entered_at of 1000; only updated_at varies, and that
     * value is the stamp compared with the exit.
     */
    private static String participant(String participantId, long updatedAt) {
        return "\"participant\":{\"participant_id\":\"" + participantId + "\",\"entered_at\":1000,\"updated_at\":" + updatedAt
                + ",\"client_id\":\"c-bob\",\"state\":\"entered\",\"user\":{\"user_id\":\"bob\"},\"is_audio_on\":true,\"is_video_on\":false}";
    }

    /**
     * Counts the pushes so each has its own message_id (m1, m2, …) within a test; JUnit creates a
     * new instance for each test, so the count restarts.
     */
    private int messages;

    /** Hands the room a push as it comes over the socket, and runs what it posts. */
    private void push(String type, String... fields) {
        // The payload always starts with room_id. Null fields are skipped, which lets a
        // custom-items push pass null for its participant.
        StringBuilder payload = new StringBuilder("{\"room_id\":\"" + room.getRoomId() + "\"");
        for (String field : fields) {
            if (field != null) {
                payload.append(',').append(field);
            }
        }
        // For example, push("participant_exited", participant("p-bob", 2000)) as the second push
        // gives
        // {"version":1,"message_id":"m2",…,"type":"participant_exited","payload":{"room_id":"…","participant":{…}}}.
        // The trailing "}}" closes the payload and then the envelope.
        String json = "{\"version\":1,\"message_id\":\"m" + (++messages) + "\",\"call_type\":\"room\",\"type\":\"" + type
                + "\",\"payload\":" + payload + "}}";
        ((RoomInternal) room).onEvent((RoomPushCommand) CommandFactory.Companion.parsePushCommand$calls(json));
        // Runs what onEvent posted to the main looper, so listener events are recorded before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
