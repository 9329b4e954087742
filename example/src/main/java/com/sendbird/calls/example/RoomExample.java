/*
 * Runs a second kind of party through Example.run, reusing Example.Party's sign-in, push polling,
 * waiting and printing. The party keeps its room in one AtomicReference shared by three paths:
 * create, fetch by id, and invitation. A path enters its room only if it is the one that set that
 * reference; enter adds the listener, enters, prints who is present, then sends any invitation.
 * Pushes are polled and handed to the SDK until the room's onDeleted counts the latch down.
 */
package com.sendbird.calls.example;

import android.Manifest;

import com.sendbird.calls.AudioDevice;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.EnterParams;
import com.sendbird.calls.LocalParticipant;
import com.sendbird.calls.Participant;
import com.sendbird.calls.RemoteParticipant;
import com.sendbird.calls.Room;
import com.sendbird.calls.RoomInvitation;
import com.sendbird.calls.RoomListener;
import com.sendbird.calls.RoomParams;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.handler.SendBirdCallListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static com.sendbird.calls.example.Example.Party.await;
import static com.sendbird.calls.example.Example.Party.say;
import static org.robolectric.Shadows.shadowOf;

/**
 * A room party: a Robolectric run that inits the SDK, signs in, enters a room (by id; a new one, inviting
 * INVITEE_ID once in; or the room of the first invitation it gets, which it accepts; later invitations to other
 * rooms it declines), prints each {@link RoomListener} event and ends when the room is deleted.
 *
 * Arguments: USER_ID HOST:PORT [ROOM_ID | new [INVITEE_ID]]
 */
public class RoomExample {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: RoomExample USER_ID HOST:PORT [ROOM_ID | new [INVITEE_ID]]");
            System.exit(2);
        }
        System.setProperty("example.user", args[0]);
        System.setProperty("sendbird.calls.host", args[1]);
        // Empty strings mark a missing argument, so Party tests isEmpty rather than null.
        System.setProperty("example.room", args.length > 2 ? args[2] : "");
        System.setProperty("example.invitee", args.length > 3 ? args[3] : "");
        Example.run(Party.class);
    }

    /** The run under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Party {
        /**
         * Counted down only by onDeleted, so the party runs, with no timeout, until the room it
         * listens to is deleted.
         */
        private final CountDownLatch deleted = new CountDownLatch(1);

        @Test
        public void run() throws Exception {
            String userId = System.getProperty("example.user");
            String host = System.getProperty("sendbird.calls.host");
            String roomId = System.getProperty("example.room");
            String pushToken = "push-" + userId;

            // The camera permission is granted in Robolectric's application before the SDK is
            // used, as the direct call test also does before a video call.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Example.Party.signIn(userId, pushToken);

            // Holds the one room this party is in. compareAndSet from null lets only the first of
            // create, fetch or invitation claim it, whatever order their callbacks arrive in.
            AtomicReference<Room> room = new AtomicReference<>();
            SendBirdCall.addListener("room-example", new SendBirdCallListener() {
                @Override
                public void onRinging(DirectCall call) {
                    // Any direct call is ended at once; this party only handles rooms.
                    call.end();
                }

                @Override
                public void onInvitationReceived(RoomInvitation invitation) {
                    Room invited = invitation.getRoom();
                    say("invitation received: " + invited.getRoomId() + " from " + invitation.getInviter().getUserId());
                    // The listener goes on every invited room, declined ones included, so their
                    // events print too; enter adds it again under the same key.
                    invited.addListener("room-example", listener);
                    // The first invitation that arrives while no room is held is accepted, and the
                    // room is entered once accept completes, even when accept reports an error,
                    // which is only printed.
                    if (room.compareAndSet(null, invited)) {
                        invitation.accept(e -> {
                            say("accept: " + (e == null ? "ok" : e));
                            enter(invited);
                        });
                    } else if (!room.get().getRoomId().equals(invited.getRoomId())) {
                        // busy in another room
                        invitation.decline(e -> say("decline: " + (e == null ? "ok" : e)));
                    }
                }
            });
            // "new" creates a room, any other non-empty value is a room id to fetch, and an empty
            // value waits for an invitation.
            if (roomId.equals("new")) {
                SendBirdCall.createRoom(new RoomParams(), (r, e) -> {
                    say("createRoom: " + (e == null ? r.getRoomId() : e));
                    // r is null on error; if an invitation has already set the room, this room is
                    // not entered.
                    if (r != null && room.compareAndSet(null, r)) {
                        enter(r);
                    }
                });
            } else if (!roomId.isEmpty()) {
                SendBirdCall.fetchRoomById(roomId, (r, e) -> {
                    say("fetchRoomById: " + (e == null ? r.getType() : e));
                    if (r != null && room.compareAndSet(null, r)) {
                        enter(r);
                    }
                });
            }
            // Unlike Example, the result of each handled push is not printed; each round polls and
            // then idles the main looper for up to 1 s.
            while (deleted.getCount() > 0) {
                for (Map<String, String> data : Example.Party.pollPushes(host, pushToken)) {
                    SendBirdCall.handleFirebaseMessageData(data);
                }
                await(deleted, 1);
            }
        }

        private void enter(Room room) {
            room.addListener("room-example", listener);
            room.enter(new EnterParams(), e -> {
                // The local participant is read only on success; the remote participants are
                // listed either way.
                say("enter: " + (e == null ? "ok " + room.getLocalParticipant().getParticipantId() : e));
                for (RemoteParticipant p : room.getRemoteParticipants()) {
                    say("present: " + p.getUser().getUserId() + " " + p.getState());
                }
                // Invitations go out only after a successful enter; with "new carol", for example,
                // the room is created, entered, and only then is carol invited.
                String inviteeId = System.getProperty("example.invitee");
                if (e == null && !inviteeId.isEmpty()) {
                    room.sendInvitation(inviteeId, (invitation, ex) -> say("sendInvitation: " + (ex == null ? "ok" : ex)));
                }
            });
        }

        /**
         * One listener for whichever room is entered or invited to; each event prints a line, and
         * only onDeleted changes any state.
         */
        private final RoomListener listener = new RoomListener() {
            @Override
            public void onRemoteParticipantEntered(RemoteParticipant participant) {
                say("entered: " + participant.getUser().getUserId());
            }

            @Override
            public void onRemoteParticipantExited(RemoteParticipant participant) {
                say("exited: " + participant.getUser().getUserId());
            }

            @Override
            public void onRemoteParticipantStreamStarted(RemoteParticipant participant) {
                say("stream started: " + participant.getUser().getUserId());
            }

            @Override
            public void onRemoteVideoSettingsChanged(RemoteParticipant participant) {
                say("video: " + participant.getUser().getUserId() + " " + participant.isVideoEnabled());
            }

            @Override
            public void onRemoteAudioSettingsChanged(RemoteParticipant participant) {
                say("audio: " + participant.getUser().getUserId() + " " + participant.isAudioEnabled());
            }

            @Override
            public void onAudioDeviceChanged(Room room, AudioDevice current, Set<? extends AudioDevice> available) {
                say("audio device: " + current + " of " + available);
            }

            @Override
            public void onError(SendBirdException e, Participant participant) {
                // The participant may be null, in which case "participant: null" is printed.
                say("error: " + e.getCode() + " " + e.getMessage() + " participant: " + (participant == null ? null : participant.getUser().getUserId()));
            }

            @Override
            public void onLocalParticipantDisconnected(LocalParticipant participant) {
                say("disconnected");
            }

            @Override
            public void onLocalParticipantReconnected(LocalParticipant participant) {
                say("reconnected");
            }

            @Override
            public void onCustomItemsUpdated(List<String> updatedKeys) {
                say("custom items updated: " + updatedKeys);
            }

            @Override
            public void onCustomItemsDeleted(List<String> deletedKeys) {
                say("custom items deleted: " + deletedKeys);
            }

            @Override
            public void onInvitationAccepted(RoomInvitation invitation) {
                say("invitation accepted: " + invitation.getInvitee().getUserId());
            }

            @Override
            public void onInvitationDeclined(RoomInvitation invitation) {
                say("invitation declined: " + invitation.getInvitee().getUserId());
            }

            @Override
            public void onInvitationCanceled(RoomInvitation invitation) {
                say("invitation canceled: " + invitation.getRoom().getRoomId());
            }

            @Override
            public void onDeleted() {
                say("deleted");
                // Ends the poll loop in run, after which Example.run exits the process.
                deleted.countDown();
            }
        };
    }
}
