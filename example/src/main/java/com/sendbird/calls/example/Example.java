/*
 * Turns the command-line arguments into system properties, then runs Party through JUnit under
 * Robolectric so that the SDK gets an Android application. Party reads those properties back,
 * because JUnit builds it itself and passes it no arguments. The party learns of calls by polling
 * the server for its token's queued pushes and handing them to the SDK, and it idles the main
 * looper so that callbacks the SDK posts there run on this thread. RoomExample reuses run, signIn,
 * pollPushes, await and say.
 */
package com.sendbird.calls.example;

import android.os.Looper;

import com.sendbird.calls.AcceptParams;
import com.sendbird.calls.AuthenticateParams;
import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.SendBirdCallListener;
import com.sendbird.calls.shadow.com.google.gson.JsonElement;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The short example: the SDK is a library and Robolectric its host, so this program starts a Robolectric
 * run of {@link Party}, which inits the SDK, signs in, registers a push token, hands each push the server
 * queues for it to {@link SendBirdCall#handleFirebaseMessageData}, and answers or places a direct call.
 *
 * Arguments: USER_ID HOST:PORT [CALLEE_ID [video|cancel]] — with a callee id it dials (with cancel it ends the
 * call as soon as the callee's device has received it), else it waits for calls and accepts them. It prints
 * each step and stops when its call has ended.
 */
public class Example {
    /**
     * The app id that signIn hands to init; RoomExample calls the same signIn, so both kinds of
     * party join this app.
     */
    static final String APP_ID = "example-app";

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: Example USER_ID HOST:PORT [CALLEE_ID [video|cancel]]");
            // Exit code 2 marks a usage error, apart from the 0 and 1 that run uses for the
            // party's result.
            System.exit(2);
        }
        // sendbird.calls.host is the same property TestSupport sets to point the SDK at its
        // server.
        System.setProperty("example.user", args[0]);
        System.setProperty("sendbird.calls.host", args[1]);
        System.setProperty("example.callee", args.length > 2 ? args[2] : "");
        System.setProperty("example.video", String.valueOf(args.length > 3 && args[3].equals("video")));
        System.setProperty("example.cancel", String.valueOf(args.length > 3 && args[3].equals("cancel")));
        run(Party.class);
    }

    /** Runs the party under Robolectric and exits with its result. */
    static void run(Class<?> party) {
        // Set before JUnitCore creates the Robolectric runner, so it applies to this run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(party);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 only when the party's single test passed; any failure trace is
        // printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Party {
        /**
         * Counted down once, when a call ends or the dial fails; the poll loop in run stops on it.
         */
        private final CountDownLatch ended = new CountDownLatch(1);

        @Test
        public void run() throws Exception {
            String userId = System.getProperty("example.user");
            String host = System.getProperty("sendbird.calls.host");
            String calleeId = System.getProperty("example.callee");
            // The token comes from the user id alone, so for user bob it is push-bob, and this
            // party polls the queue under that name.
            String pushToken = "push-" + userId;

            // Sign-in and token registration each finish, or give up after 30 s, before the
            // listener is added or a dial is placed.
            signIn(userId, pushToken);

            // Incoming calls are accepted at once and get the same DirectCallListener as dialed
            // calls, so both roles print the same events and end the run the same way.
            SendBirdCall.addListener("example", new SendBirdCallListener() {
                @Override
                public void onRinging(DirectCall call) {
                    say("ringing: " + call.getCallId() + " from " + call.getCaller().getUserId());
                    call.setListener(listener);
                    call.accept(new AcceptParams());
                }
            });

            // An empty callee means this party only answers, and it runs until some incoming call
            // ends.
            if (!calleeId.isEmpty()) {
                boolean video = Boolean.parseBoolean(System.getProperty("example.video"));
                // A failed dial also counts the latch down, so run returns and the process exits
                // instead of polling forever.
                SendBirdCall.dial(new DialParams(calleeId).setVideoCall(video), (call, e) -> {
                    if (e != null) {
                        say("dial failed: " + e);
                        ended.countDown();
                        return;
                    }
                    say("dialing: " + call.getCallId());
                    call.setListener(listener);
                });
            }

            // Each round fetches the queued pushes, hands each to the SDK, then idles the main
            // looper for up to 1 s; there is no overall limit, so the party runs until its call
            // ends.
            while (ended.getCount() > 0) {
                for (Map<String, String> data : pollPushes(host, pushToken)) {
                    // handleFirebaseMessageData returns whether the SDK took the data; the result
                    // is only printed, not checked.
                    say("push: handled " + SendBirdCall.handleFirebaseMessageData(data));
                }
                await(ended, 1);
            }
        }

        /** Inits the SDK, signs in and registers the push token, printing each step. */
        static void signIn(String userId, String pushToken) throws InterruptedException {
            // init's result is printed, not checked.
            say("init: " + SendBirdCall.init(RuntimeEnvironment.getApplication(), APP_ID));
            AtomicReference<Object> user = new AtomicReference<>();
            CountDownLatch signedIn = new CountDownLatch(1);
            SendBirdCall.authenticate(new AuthenticateParams(userId), (u, e) -> {
                // The printed value is the error if there is one, else the user id, so a success
                // reads "authenticate: bob".
                user.set(e != null ? e : u.getUserId());
                signedIn.countDown();
            });
            // await returns after 30 s even if the latch is still up, so a slow sign-in prints
            // "authenticate: null" instead of failing.
            await(signedIn, 30);
            say("authenticate: " + user.get());

            CountDownLatch registered = new CountDownLatch(1);
            // DirectCallTest waits for the printed "registerPushToken: ok" before it signs in its
            // own user and dials this party.
            SendBirdCall.registerPushToken(pushToken, false, e -> {
                say("registerPushToken: " + (e == null ? "ok" : e));
                registered.countDown();
            });
            await(registered, 30);
        }

        /**
         * Shared by dialed and answered calls. Field initialisers run when JUnit builds Party,
         * before run, so the field is set by the time onRinging or the dial callback reads it.
         */
        private final DirectCallListener listener = new DirectCallListener() {
            @Override
            public void onCalleeDialReceived(DirectCall call) {
                say("callee received: " + call.getCallId());
                // Boolean.getBoolean reads the property that main set; with cancel, the caller
                // ends the call once the callee's device has it, and the callee's side then ends
                // as canceled.
                if (Boolean.getBoolean("example.cancel")) {
                    call.end();
                }
            }

            @Override
            public void onEstablished(DirectCall call) {
                say("established: " + call.getCallId());
            }

            @Override
            public void onConnected(DirectCall call) {
                say("connected: " + call.getCallId());
                // Only the caller ends a connected call; the answering party just waits for
                // onEnded, which the tests see as "ended: completed".
                if (call.getMyRole() == com.sendbird.calls.DirectCallUserRole.CALLER) {
                    call.end();
                }
            }

            @Override
            public void onRemoteRecordingStatusChanged(DirectCall call) {
                say("remote recording: " + call.getRemoteRecordingStatus());
            }

            @Override
            public void onRemoteAudioSettingsChanged(DirectCall call) {
                say("remote audio: " + call.isRemoteAudioEnabled());
            }

            @Override
            public void onRemoteVideoSettingsChanged(DirectCall call) {
                say("remote video: " + call.isRemoteVideoEnabled());
            }

            @Override
            public void onCustomItemsUpdated(DirectCall call, java.util.List<String> updatedKeys) {
                // Copied into a TreeMap so the items print in key order, which makes the output
                // lines comparable between runs.
                say("custom items updated: " + updatedKeys + " " + new java.util.TreeMap<>(call.getCustomItems()));
            }

            @Override
            public void onCustomItemsDeleted(DirectCall call, java.util.List<String> deletedKeys) {
                say("custom items deleted: " + deletedKeys + " " + new java.util.TreeMap<>(call.getCustomItems()));
            }

            @Override
            public void onUserHoldStatusChanged(DirectCall call, boolean isLocalUser, boolean isUserOnHold) {
                say("hold: local " + isLocalUser + " on hold " + isUserOnHold + " call on hold " + call.isOnHold());
            }

            @Override
            public void onReconnecting(DirectCall call) {
                say("reconnecting: " + call.getCallId());
            }

            @Override
            public void onReconnected(DirectCall call) {
                say("reconnected: " + call.getCallId());
            }

            @Override
            public void onEnded(DirectCall call) {
                // Tests wait for lines of this form, such as "ended: completed" or "ended:
                // no_answer".
                say("ended: " + call.getEndResult());
                // Releases the poll loop in run; the test then returns and Example.run exits the
                // process.
                ended.countDown();
            }
        };

        /**
         * Reads the messages the server has queued for the token, passing wait_ms=200, and turns
         * each JSON object into a string map, the shape handleFirebaseMessageData takes. An error
         * status makes getInputStream throw, which fails the party's test.
         */
        static java.util.List<Map<String, String>> pollPushes(String host, String token) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/stub/push/" + token + "?wait_ms=200").openConnection();
            java.util.List<Map<String, String>> pushes = new java.util.ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement message : body.getAsJsonArray("messages")) {
                    Map<String, String> data = new HashMap<>();
                    // getAsString needs each value to be a JSON primitive; a nested object or
                    // array here would throw.
                    message.getAsJsonObject().entrySet().forEach(entry -> data.put(entry.getKey(), entry.getValue().getAsString()));
                    pushes.add(data);
                }
            }
            return pushes;
        }

        /** Waits for the latch while running what the SDK posts to the main looper. */
        static void await(CountDownLatch latch, int seconds) throws InterruptedException {
            // Unlike TestSupport.await, running out of time is not a failure: the method just
            // returns, and callers check the latch or the printed result themselves.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
            while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
                // Callbacks the SDK posts to the main looper run only when this thread idles it;
                // between passes the latch is waited on for 20 ms.
                shadowOf(Looper.getMainLooper()).idle();
                latch.await(20, TimeUnit.MILLISECONDS);
            }
        }

        static void say(String line) {
            // Each line carries the user id, for example "[bob] ended: completed", so the output
            // of two parties can be told apart.
            System.out.println("[" + System.getProperty("example.user") + "] " + line);
        }
    }
}
