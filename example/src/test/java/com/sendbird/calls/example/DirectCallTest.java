/*
 * Runs the SDK under Robolectric as one party against the test server, with an OtherParty on the
 * far side whose printed lines each test waits for. Ringing reaches this side in one of three
 * ways: as Firebase-style push data, as a webhook command built from that data, or when the user
 * signs back in. Each test's Ends listener releases a latch on onEnded, and the test checks end
 * results, who ended the call, call logs and played sounds. restoreOptions undoes the SDK-wide
 * options and listeners after each test. One test swaps the SDK's static instance to insert a
 * router whose first offer fails, and the SoundPool shadow lets tests see which sounds played.
 */
package com.sendbird.calls.example;

import android.Manifest;
import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.calls.AcceptParams;
import com.sendbird.calls.AuthenticateParams;
import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.DirectCallEndResult;
import com.sendbird.calls.DirectCallLog;
import com.sendbird.calls.DirectCallLogListQuery;
import com.sendbird.calls.DirectCallUserRole;
import com.sendbird.calls.RingingSource;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.SendBirdError;
import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.TestSupport;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.SendBirdCallListener;
import com.sendbird.calls.internal.SendBirdCallMain;
import com.sendbird.calls.internal.client.CommandRouter;
import com.sendbird.calls.internal.command.Command;
import com.sendbird.calls.internal.command.Request;
import com.sendbird.calls.internal.command.directcall.OfferRequest;
import com.sendbird.calls.shadow.com.google.gson.JsonElement;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Direct calls between this test and the example run as the other party. Each test signs in its own users,
 * so the server's calls and logs of one test do not meet another's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectCallTest.LoadingSoundPool.class)
public class DirectCallTest {
    /**
     * Ids handed to addDirectCallSound and later checked with LoadingSoundPool.played; they differ
     * so that a test can tell the dialing sound from the ringing one.
     */
    private static final int DIALING_SOUND = 0x7f0b0001;
    private static final int RINGING_SOUND = 0x7f0b0002;

    /**
     * Options and listeners are SDK-wide, so each test's short timeouts, sounds and "test"
     * listener are put back (60 s, no sounds, no listeners) before the next test.
     */
    @After
    public void restoreOptions() {
        SendBirdCall.Options.setRingingTimeout(60);
        SendBirdCall.Options.setCallConnectionTimeout(60);
        SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.DIALING);
        SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.RINGING);
        SendBirdCall.removeAllListeners();
    }

    @Test
    public void dialAcceptConnectEnd() throws Exception {
        String host = TestSupport.startServer();
        // try-with-resources closes the other party even when an assertion fails, so it does not
        // outlive the test.
        try (OtherParty bob = OtherParty.start("bob", host)) {
            // Waiting until bob has registered his token means the dial below finds a callee that
            // can be reached.
            bob.waitFor("registerPushToken: ok");
            TestSupport.signIn("alice");
            SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.DIALING, DIALING_SOUND);
            Ends ends = new Ends() {
                @Override
                public void onConnected(DirectCall call) {
                    // Read inside onConnected while the call is live, so the expected 1 shows that
                    // this was the only ongoing call.
                    connectedCount = SendBirdCall.getOngoingCallCount();
                    call.end();
                }
            };
            AtomicReference<DirectCall> dialed = new AtomicReference<>();
            SendBirdCall.dial(new DialParams("bob"), (call, e) -> {
                assertNull(e);
                dialed.set(call);
                call.setListener(ends);
            });
            // Waits up to 60 s for onEnded, running main-looper callbacks meanwhile.
            TestSupport.await(ends.latch);
            DirectCall call = ends.call;
            // The call given to the listener is the same object that dial returned and that
            // getCall looks up by id.
            assertSame(dialed.get(), call);
            assertSame(call, SendBirdCall.getCall(call.getCallId()));
            assertEquals(1, ends.connectedCount);
            assertEquals(DirectCallEndResult.COMPLETED, call.getEndResult());
            assertEquals("alice", call.getEndedBy().getUserId());
            assertEquals(DirectCallUserRole.CALLER, call.getMyRole());
            assertEquals("bob", call.getCallee().getUserId());
            DirectCallLog log = call.getCallLog();
            assertEquals(call.getCallId(), log.getCallId());
            assertEquals(DirectCallEndResult.COMPLETED, log.getEndResult());
            assertFalse(log.isVideoCall());
            // The dialing sound registered above must have been played by one of the shadowed
            // pools.
            assertTrue(LoadingSoundPool.played(DIALING_SOUND));
            // Both sides must see the call as completed: bob's printed line is checked as well as
            // this side's result.
            bob.waitFor("ended: completed");
            assertEquals(0, SendBirdCall.getOngoingCallCount());
        }
    }

    @Test
    public void videoCallRingsByPushAndIsAccepted() throws Exception {
        String host = TestSupport.startServer();
        TestSupport.signIn("carol");
        // The camera permission is granted before the video call is answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With carol's token registered, the server queues the ringing as a push under push-carol,
        // which awaitHandingPushes reads.
        registerPushToken("push-carol");
        SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.RINGING, RINGING_SOUND);
        Ends ends = new Ends();
        AtomicReference<DirectCall> ringing = new AtomicReference<>();
        SendBirdCall.addListener("test", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                ringing.set(call);
                call.setListener(ends);
                call.accept(new AcceptParams());
            }
        });
        // Dave dials carol with video; this side learns of the call only from the push it hands to
        // the SDK.
        try (OtherParty dave = OtherParty.start("dave", host, "carol", "video")) {
            // false hands each push over as Firebase message data, which is why the ringing source
            // below is PUSH.
            awaitHandingPushes(ends.latch, "push-carol", false);
            DirectCall call = ringing.get();
            assertTrue(call.isVideoCall());
            assertEquals(RingingSource.PUSH, call.getRingingSource());
            assertEquals("dave", call.getCaller().getUserId());
            assertTrue(ends.connected);
            assertEquals(DirectCallEndResult.COMPLETED, call.getEndResult());
            // Dave, the caller, ends the call once it connects, so the call is ended by dave.
            assertEquals("dave", call.getEndedBy().getUserId());
            assertTrue(call.getCallLog().isVideoCall());
            assertTrue(LoadingSoundPool.played(RINGING_SOUND));
            dave.waitFor("ended: completed");
        }
    }

    @Test
    public void ringsByWebhookCommandAndIsDeclined() throws Exception {
        String host = TestSupport.startServer();
        // the listener is added while another user is signed in: it stays through the switch of user
        TestSupport.signIn("erin-before");
        Ends ends = new Ends();
        SendBirdCall.addListener("test", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                call.setListener(ends);
                // Ending a call that rings and was never accepted declines it, as the DECLINED
                // result below shows.
                call.end();
            }
        });
        TestSupport.signIn("erin");
        registerPushToken("push-erin");
        try (OtherParty frank = OtherParty.start("frank", host, "erin")) {
            // true rebuilds each push as a webhook payload, taking the command from inside the
            // push data.
            awaitHandingPushes(ends.latch, "push-erin", true);
            assertEquals(DirectCallEndResult.DECLINED, ends.call.getEndResult());
            assertEquals("erin", ends.call.getEndedBy().getUserId());
            frank.waitFor("ended: declined");
        }
    }

    @Test
    public void callerCancelsWhileRinging() throws Exception {
        String host = TestSupport.startServer();
        TestSupport.signIn("mia");
        registerPushToken("push-mia");
        Ends ends = new Ends();
        SendBirdCall.addListener("test", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                // No accept here, so the call rings until the caller ends it.
                call.setListener(ends);
            }
        });
        // With cancel, noah ends the call as soon as mia's device has received it, before anyone
        // accepts.
        try (OtherParty noah = OtherParty.start("noah", host, "mia", "cancel")) {
            awaitHandingPushes(ends.latch, "push-mia", false);
            assertEquals(DirectCallEndResult.CANCELED, ends.call.getEndResult());
            assertEquals("noah", ends.call.getEndedBy().getUserId());
            noah.waitFor("ended: canceled");
        }
    }

    @Test
    public void ringsByMissedSignalReplayAndIsNotAnswered() throws Exception {
        String host = TestSupport.startServer();
        TestSupport.signIn("gina");
        // A 2 s ringing timeout makes the unanswered call end as NO_ANSWER quickly.
        SendBirdCall.Options.setRingingTimeout(2);
        Ends ends = new Ends();
        AtomicReference<DirectCall> ringing = new AtomicReference<>();
        SendBirdCall.addListener("test", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                ringing.set(call);
                call.setListener(ends);
            }
        });
        // Signing out first means gina is not signed in when hank dials, so the call can only
        // reach her later.
        CountDownLatch signedOut = new CountDownLatch(1);
        SendBirdCall.deauthenticate(e -> signedOut.countDown());
        TestSupport.await(signedOut);
        try (OtherParty hank = OtherParty.start("hank", host, "gina")) {
            // The "dialing:" line shows that hank's dial went through while gina was signed out.
            hank.waitFor("dialing:");
            CountDownLatch signedIn = new CountDownLatch(1);
            // Signing back in is what brings the call: the RETRIEVAL ringing source below shows it
            // did not arrive as a push.
            SendBirdCall.authenticate(new AuthenticateParams("gina"), (u, e) -> signedIn.countDown());
            TestSupport.await(signedIn);
            TestSupport.await(ends.latch);
            assertEquals(RingingSource.RETRIEVAL, ringing.get().getRingingSource());
            assertEquals(DirectCallEndResult.NO_ANSWER, ends.call.getEndResult());
            hank.waitFor("ended: no_answer");
        }
    }

    @Test
    public void acceptedCallWithoutOfferTimesOut() throws Exception {
        String host = TestSupport.startServer();
        TestSupport.signIn("ivy");
        registerPushToken("push-ivy");
        // With a 2 s connection timeout, an accepted call that never connects ends as TIMED_OUT.
        SendBirdCall.Options.setCallConnectionTimeout(2);
        Ends ends = new Ends();
        CountDownLatch rang = new CountDownLatch(1);
        AtomicReference<DirectCall> ringing = new AtomicReference<>();
        SendBirdCall.addListener("test", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                ringing.set(call);
                call.setListener(ends);
                rang.countDown();
            }
        });
        try (OtherParty jack = OtherParty.start("jack", host, "ivy")) {
            awaitHandingPushes(rang, "push-ivy", false);
            // Jack is closed before the call is accepted, so nothing on the caller's side remains
            // to connect it.
            jack.close();
            // Accept runs here, outside onRinging, after jack is gone.
            ringing.get().accept(new AcceptParams());
            TestSupport.await(ends.latch);
            assertEquals(DirectCallEndResult.TIMED_OUT, ends.call.getEndResult());
            assertFalse(ends.connected);
        }
    }

    @Test
    public void offerThatFailsToSendIsRetried() throws Exception {
        String host = TestSupport.startServer();
        // init first, so that _instance holds a value to save and put back.
        SendBirdCall.init(RuntimeEnvironment.getApplication(), TestSupport.APP_ID);
        FirstOfferFails router = new FirstOfferFails();
        // Reads and replaces the static _instance field of SendBirdCall with a SendBirdCallMain
        // built on the failing router; the finally block restores the saved value so later tests
        // use the usual instance.
        Field instance = SendBirdCall.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        Object usual = instance.get(null);
        instance.set(null, new SendBirdCallMain(RuntimeEnvironment.getApplication(), TestSupport.APP_ID, router));
        try (OtherParty pat = OtherParty.start("pat", host)) {
            pat.waitFor("registerPushToken: ok");
            TestSupport.signIn("olga");
            Ends ends = new Ends() {
                @Override
                public void onConnected(DirectCall call) {
                    super.onConnected(call);
                    call.end();
                }
            };
            SendBirdCall.dial(new DialParams("pat"), (call, e) -> call.setListener(ends));
            TestSupport.await(ends.latch);
            assertTrue(ends.connected);
            // Two offer ids were recorded: the first, which failed, and a second, which went
            // through to pat.
            assertEquals(2, router.offerIds.size());
            // the offer requires no ack: the one that went through left no ack timer behind
            assertTrue(Collections.disjoint(router.offerIds, router.getAcks$calls().keySet()));
            pat.waitFor("ended: completed");
        } finally {
            instance.set(null, usual);
        }
    }

    /** The SDK's router, whose first offer meets a socket that has just closed. */
    private static final class FirstOfferFails extends CommandRouter {
        /**
         * Copy-on-write, so the test thread can read the ids while send adds them.
         */
        final List<String> offerIds = new CopyOnWriteArrayList<>();

        @Override
        public void send(Request request, Function2<? super Command, ? super SendBirdException, Unit> handler) {
            if (request instanceof OfferRequest) {
                offerIds.add(((OfferRequest) request).getRequestId());
                if (offerIds.size() == 1) {
                    // The handler is called at once with no command and the error, as if the
                    // socket had closed before the send.
                    handler.invoke(null, new SendBirdException("Connection closed.", SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST));
                    return;
                }
            }
            super.send(request, handler);
        }
    }

    @Test
    public void dialFailuresCancelAndCallerNoAnswer() throws Exception {
        // kate-callee is signed in first so the server knows that user; signing in as kate then
        // makes the SDK act as the caller.
        TestSupport.signIn("kate-callee");
        TestSupport.signIn("kate");

        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch failed = new CountDownLatch(1);
        // "nobody" was never signed in, so the dial fails with no call and
        // ERR_CALLEE_DOES_NOT_EXIST, and no call is left ongoing.
        SendBirdCall.dial(new DialParams("nobody"), (call, e) -> {
            assertNull(call);
            error.set(e);
            failed.countDown();
        });
        TestSupport.await(failed);
        assertEquals(SendBirdError.ERR_CALLEE_DOES_NOT_EXIST, error.get().getCode());
        assertEquals(0, SendBirdCall.getOngoingCallCount());

        Ends canceled = new Ends();
        SendBirdCall.dial(new DialParams("kate-callee"), (call, e) -> {
            call.setListener(canceled);
            // Ending the call in the dial callback cancels it before the callee can answer.
            call.end();
        });
        TestSupport.await(canceled.latch);
        assertEquals(DirectCallEndResult.CANCELED, canceled.call.getEndResult());
        assertEquals("kate", canceled.call.getEndedBy().getUserId());

        // With a 1 s ringing timeout and no one answering as kate-callee, the third dial ends as
        // NO_ANSWER.
        SendBirdCall.Options.setRingingTimeout(1);
        Ends unanswered = new Ends();
        SendBirdCall.dial(new DialParams("kate-callee"), (call, e) -> call.setListener(unanswered));
        TestSupport.await(unanswered.latch);
        assertEquals(DirectCallEndResult.NO_ANSWER, unanswered.call.getEndResult());
        assertEquals(0, SendBirdCall.getOngoingCallCount());
        // the call canceled before it connected still lasted 0 ms, a second later
        assertEquals(0, canceled.call.getDuration());
    }

    @Test
    public void callLogQueryFiltersAndPages() throws Exception {
        TestSupport.signIn("liam-callee");
        TestSupport.signIn("liam");
        List<String> canceledIds = new ArrayList<>();
        // Three canceled calls, each added at the front so that canceledIds is newest first;
        // dialing A, B, C gives [C, B, A], the order the log query is checked against.
        for (int i = 0; i < 3; i++) {
            Ends canceled = new Ends();
            SendBirdCall.dial(new DialParams("liam-callee"), (call, e) -> {
                call.setListener(canceled);
                call.end();
            });
            TestSupport.await(canceled.latch);
            canceledIds.add(0, canceled.call.getCallId());
        }
        SendBirdCall.Options.setRingingTimeout(1);
        Ends unanswered = new Ends();
        SendBirdCall.dial(new DialParams("liam-callee"), (call, e) -> call.setListener(unanswered));
        TestSupport.await(unanswered.latch);

        // Only CANCELED logs, two per page: with three of them the first page holds two and the
        // second one, and hasNext turns false after the second.
        DirectCallLogListQuery canceledPages = SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()
                .setEndResults(Collections.singletonList(DirectCallEndResult.CANCELED)).setLimit(2));
        List<DirectCallLog> first = next(canceledPages);
        assertTrue(canceledPages.hasNext());
        List<DirectCallLog> second = next(canceledPages);
        assertFalse(canceledPages.hasNext());
        // A next after the last page still answers, with an empty list.
        assertEquals(0, next(canceledPages).size());
        List<String> ids = new ArrayList<>();
        for (DirectCallLog log : first) {
            ids.add(log.getCallId());
        }
        for (DirectCallLog log : second) {
            ids.add(log.getCallId());
            assertEquals(DirectCallUserRole.CALLER, log.getMyRole());
            assertEquals(DirectCallEndResult.CANCELED, log.getEndResult());
        }
        // Together the two pages give the three canceled ids newest first, with no duplicate and
        // no gap.
        assertEquals(canceledIds, ids);

        // With default params all four logs come back in one page, the NO_ANSWER call first as the
        // newest.
        List<DirectCallLog> all = next(SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()));
        assertEquals(4, all.size());
        assertEquals(unanswered.call.getCallId(), all.get(0).getCallId());
        assertEquals(DirectCallEndResult.NO_ANSWER, all.get(0).getEndResult());
        // Liam placed every call, so no log has him as the callee.
        assertEquals(0, next(SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()
                .setMyRole(DirectCallUserRole.CALLEE))).size());
        // A list of end results matches any of them: NO_ANSWER or DECLINED gives the one
        // unanswered call.
        assertEquals(1, next(SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()
                .setEndResults(Arrays.asList(DirectCallEndResult.NO_ANSWER, DirectCallEndResult.DECLINED)))).size());
    }

    /** Records the call's connection and end. */
    private static class Ends extends DirectCallListener {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile DirectCall call;
        volatile boolean connected;
        volatile int connectedCount;

        @Override
        public void onConnected(DirectCall call) {
            connected = true;
        }

        @Override
        public void onEnded(DirectCall call) {
            this.call = call;
            latch.countDown();
        }
    }

    /**
     * Fetches one page of the query and waits up to 60 s for it; any error fails the test.
     */
    private static List<DirectCallLog> next(DirectCallLogListQuery query) {
        AtomicReference<List<DirectCallLog>> logs = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        query.next((list, e) -> {
            assertNull(e);
            logs.set(list);
            done.countDown();
        });
        TestSupport.await(done);
        return logs.get();
    }

    /**
     * Registers the token for the user now signed in and fails the test on error.
     */
    private static void registerPushToken(String token) {
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.registerPushToken(token, false, e -> {
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        assertNull(error.get());
    }

    /**
     * Waits up to 60 s for the latch, handing each push the server queues for the token to the SDK, as an app's
     * messaging service does (handleFirebaseMessageData), or as its webhook receiver does (handleWebhookCommand).
     */
    private static void awaitHandingPushes(CountDownLatch latch, String token, boolean webhook) throws IOException, InterruptedException {
        // Each round asks the server for queued messages with wait_ms=50, hands every one to the
        // SDK, then idles the main looper and waits 10 ms on the latch, until the latch opens or
        // 60 s pass.
        long end = System.currentTimeMillis() + 60_000;
        while (latch.getCount() > 0) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            JsonObject body = JsonParser.parseString(TestSupport.http("GET", "/stub/push/" + token + "?wait_ms=50", null)).getAsJsonObject();
            for (JsonElement message : body.getAsJsonArray("messages")) {
                // The sendbird_call field is the data string the SDK takes: JSON text that carries
                // a command field.
                String data = message.getAsJsonObject().get("sendbird_call").getAsString();
                if (webhook) {
                    JsonObject payload = new JsonObject();
                    // The webhook payload keeps only the command, as a JSON object under
                    // sendbird_call, giving text of the form {"sendbird_call":{...}}.
                    payload.add("sendbird_call", JsonParser.parseString(data).getAsJsonObject().get("command"));
                    // Either handler must accept every message; a message the SDK turns down fails
                    // the test.
                    assertTrue(SendBirdCall.handleWebhookCommand(payload.toString()));
                } else {
                    assertTrue(SendBirdCall.handleFirebaseMessageData(Collections.singletonMap("sendbird_call", data)));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
    }

    /** SoundPool as on a device: a loaded sample is reported to the listener from the main thread. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        /**
         * Every pool that has loaded a sound; played checks all of them, so a test need not know
         * which pool played.
         */
        private static final List<LoadingSoundPool> POOLS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            POOLS.add(this);
            int soundId = super.load(context, resId, priority);
            // Posting to the main looper means the loaded callback runs only when a test idles the
            // looper, as on a device where it comes from the main thread; the sound id is returned
            // first.
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return soundId;
        }

        static boolean played(int resId) {
            // The list is locked while it is streamed, as a synchronized list needs for iteration,
            // so a load on another thread cannot change it during the check.
            synchronized (POOLS) {
                return POOLS.stream().anyMatch(pool -> pool.wasResourcePlayed(resId));
            }
        }
    }
}
