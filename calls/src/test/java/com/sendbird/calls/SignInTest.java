/*
 * Tests SDK start-up and sign-in against a test server reached through TestSupport. Calls under
 * /stub set up server state or read it back: user access tokens, push registrations, queued pushes
 * and uploaded logs. The helpers authenticate and complete turn callback APIs into blocking calls
 * that return the reported error, or null on success, and registered asks the stub whether a token
 * is held. Tests that change global options such as the thread option or the timeouts restore them
 * in finally, so later tests see the defaults again.
 */
package com.sendbird.calls;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.sendbird.calls.handler.CompletionHandler;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.SendBirdCallListener;
import com.sendbird.calls.shadow.com.google.gson.JsonArray;
import com.sendbird.calls.shadow.com.google.gson.JsonElement;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign-in: init, logger level and options, authenticate, push tokens, deauthenticate, log upload. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void authenticateReturnsTheUserAndKeepsIt() throws Exception {
        // signIn returns the authenticated User, whose id is checked against both the result and
        // getCurrentUser.
        User user = TestSupport.signIn("alice");
        assertEquals("alice", user.getUserId());
        assertEquals("alice", SendBirdCall.getCurrentUser().getUserId());
        // the session token is kept: a request that needs it goes through
        assertNull(complete(h -> SendBirdCall.registerPushToken("alice-session", false, h)));
    }

    @Test
    public void authenticateErrors() throws Exception {
        TestSupport.signIn("alice");
        // an empty user id is refused before any request; the signed-in user stays
        SendBirdException e = authenticate(new AuthenticateParams(""));
        // The empty id is refused locally with INVALID_PARAMETER_VALUE, and alice's session is
        // left in place.
        assertEquals(SendBirdError.INVALID_PARAMETER_VALUE, e.getCode());
        assertEquals("alice", SendBirdCall.getCurrentUser().getUserId());

        // the server refuses a wrong access token: the handler gets its code, and the former user was signed out
        TestSupport.http("PUT", "/stub/users/carol", "{\"access_token\":\"secret\"}");
        // carol now has the access token "secret" on the server, so "wrong" is rejected with
        // ERR_NO_PERMISSION.
        e = authenticate(new AuthenticateParams("carol").setAccessToken("wrong"));
        assertEquals(SendBirdError.ERR_NO_PERMISSION, e.getCode());
        // The failed attempt still leaves no current user: alice was signed out before the
        // request.
        assertNull(SendBirdCall.getCurrentUser());

        // The right token succeeds and carol becomes the current user.
        assertNull(authenticate(new AuthenticateParams("carol").setAccessToken("secret")));
        assertEquals("carol", SendBirdCall.getCurrentUser().getUserId());
    }

    @Test
    public void authenticateAsAnotherUserSwitches() throws Exception {
        TestSupport.signIn("alice");
        // Authenticating as dave while alice is signed in needs no deauthenticate first.
        assertNull(authenticate(new AuthenticateParams("dave")));
        assertEquals("dave", SendBirdCall.getCurrentUser().getUserId());
        // the new session is dave's: his token registers under him
        assertNull(complete(h -> SendBirdCall.registerPushToken("dave-token", false, h)));
        // The stub confirms the token is held on the server after registration.
        assertTrue(registered("dave-token"));
    }

    @Test
    public void initWithAnotherAppIdSignsOutAndKeepsListeners() throws Exception {
        TestSupport.signIn("alice");
        SendBirdCallListener listener = new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
            }
        };
        SendBirdCall.addListener("kept", listener);
        // init with a new app id returns true, but the sign-out it causes completes later, so the
        // loop below waits for it.
        assertTrue(SendBirdCall.init(RuntimeEnvironment.getApplication(), "another-app"));
        long end = System.currentTimeMillis() + 20_000;
        // Drains the main looper every 10 ms for up to 20 seconds until no user is signed in.
        while (SendBirdCall.getCurrentUser() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(SendBirdCall.getCurrentUser());
        // Signing in again under the new app id succeeds.
        assertNull(authenticate(new AuthenticateParams("alice")));
        assertEquals("alice", SendBirdCall.getCurrentUser().getUserId());
        // removeListener returns the same instance, so listeners survived the re-init.
        assertSame(listener, SendBirdCall.removeListener("kept"));
    }

    @Test
    public void deauthenticateSignsOut() throws Exception {
        TestSupport.signIn("alice");
        // SendBirdCall::deauthenticate fits Consumer<CompletionHandler>, so complete returns its
        // error; null here means success.
        assertNull(complete(SendBirdCall::deauthenticate));
        assertNull(SendBirdCall.getCurrentUser());

        // what needs a user now fails as not authenticated, deauthenticate itself too
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED,
                complete(h -> SendBirdCall.registerPushToken("after-sign-out", false, h)).getCode());
        // Unregistering a single token and all tokens fail the same way once no user is signed in.
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, complete(h -> SendBirdCall.unregisterPushToken("after-sign-out", h)).getCode());
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, complete(SendBirdCall::unregisterAllPushTokens).getCode());
        // A second deauthenticate is refused as well rather than succeeding as a no-op.
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, complete(SendBirdCall::deauthenticate).getCode());
        // The failed registration left nothing on the server.
        assertFalse(registered("after-sign-out"));
        // The query can be created while signed out; only paging through next() needs a user.
        DirectCallLogListQuery query = SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params());
        // next reports logs and an error, and only the error is forwarded to complete.
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, complete(h -> query.next((logs, e) -> h.onResult(e))).getCode());

        // the query made while signed out pages once a user signs in again
        TestSupport.signIn("alice");
        // The same query object pages successfully after alice signs in again.
        assertNull(complete(h -> query.next((logs, e) -> h.onResult(e))));
    }

    @Test
    public void registerPushTokens() throws Exception {
        TestSupport.signIn("erin");
        assertNull(complete(h -> SendBirdCall.registerPushToken("erin-1", false, h)));
        assertNull(complete(h -> SendBirdCall.registerPushToken("erin-2", false, h)));
        assertTrue(registered("erin-1"));
        assertTrue(registered("erin-2"));

        // a unique token replaces the user's others
        assertNull(complete(h -> SendBirdCall.registerPushToken("erin-3", true, h)));
        // Registering with unique set to true removes the user's earlier tokens, while the new
        // token is kept.
        assertFalse(registered("erin-1"));
        assertFalse(registered("erin-2"));
        assertTrue(registered("erin-3"));
    }

    @Test
    public void unregisterPushTokens() throws Exception {
        TestSupport.signIn("frank");
        for (String token : new String[]{"frank-1", "frank-2", "frank-3"}) {
            // Each iteration's token is a new variable, so the lambda captures the value for that
            // round.
            assertNull(complete(h -> SendBirdCall.registerPushToken(token, false, h)));
        }
        // Only the named token is removed; the others stay registered.
        assertNull(complete(h -> SendBirdCall.unregisterPushToken("frank-1", h)));
        assertFalse(registered("frank-1"));
        assertTrue(registered("frank-2"));

        // the server refuses a token it does not hold for the user
        SendBirdException e = complete(h -> SendBirdCall.unregisterPushToken("frank-1", h));
        // Unregistering a token the server no longer holds for the user fails with
        // ERR_INVALID_REQUEST.
        assertEquals(SendBirdError.ERR_INVALID_REQUEST, e.getCode());

        // Unregistering all tokens removes both tokens that were left.
        assertNull(complete(SendBirdCall::unregisterAllPushTokens));
        assertFalse(registered("frank-2"));
        assertFalse(registered("frank-3"));
    }

    @Test
    public void uploadLogsPushUploadsTheCollectedLogs() throws Exception {
        TestSupport.signIn("grace");
        // A registered token gives the stub somewhere to deliver the upload_logs push.
        assertNull(complete(h -> SendBirdCall.registerPushToken("grace-token", false, h)));
        // Asks the stub to send grace an upload_logs push at log level info.
        TestSupport.http("POST", "/stub/users/grace/upload_logs?log_level=info", "");

        // Reads the push queue stub for grace's token.
        JsonObject queue = JsonParser.parseString(TestSupport.http("GET", "/stub/push/grace-token?wait_ms=5000", null)).getAsJsonObject();
        JsonArray messages = queue.getAsJsonArray("messages");
        assertEquals(1, messages.size());
        // Copies the push into a String map, as message data would arrive from Firebase;
        // getAsString requires each value to be a primitive.
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : messages.get(0).getAsJsonObject().entrySet()) {
            data.put(entry.getKey(), entry.getValue().getAsString());
        }
        // A map without the SDK's keys is not handled and returns false.
        assertFalse(SendBirdCall.handleFirebaseMessageData(Map.of("other", "data")));    // not the SDK's push
        // The real push is accepted, which starts the log upload on the SDK side.
        assertTrue(SendBirdCall.handleFirebaseMessageData(data));

        JsonArray uploads = new JsonArray();
        long end = System.currentTimeMillis() + 20_000;
        // The upload happens in the background, so the stub is polled every 50 ms for up to 20
        // seconds, draining the main looper each round.
        while (uploads.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            uploads = JsonParser.parseString(TestSupport.http("GET", "/stub/uploads/grace", null))
                    .getAsJsonObject().getAsJsonArray("debug_logs");
        }
        // Exactly one upload batch was received for grace.
        assertEquals(1, uploads.size());
        List<String> levels = new ArrayList<>();
        boolean hasRegister = false;
        for (JsonElement log : uploads.get(0).getAsJsonObject().getAsJsonArray("logs")) {
            levels.add(log.getAsJsonObject().get("log_level").getAsString());
            // Checks that the logs include the registerPushToken call made at the start of this
            // test.
            hasRegister |= log.getAsJsonObject().get("log_message").getAsString().startsWith("[SendBirdCall] registerPushToken(");
        }
        // an info upload holds the info, warning and error logs collected, none more verbose
        assertTrue(hasRegister);
        assertFalse(levels.contains("debug"));
        assertFalse(levels.contains("verbose"));
    }

    @Test
    public void loggerLevelChoosesWhatIsPrinted() {
        // At LOGGER_WARNING only warnings and errors reach the "SendBirdCalls" tag, so of the info
        // and warning only the warning is printed.
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_WARNING);
        ShadowLog.clear();
        SendBirdCall.Options.setPreferredAudioSource(-1);    // logs an info, then a warning
        assertEquals(List.of(Log.WARN), printedLevels());

        // a level out of range leaves the level as it was
        SendBirdCall.setLoggerLevel(42);
        // The rejected level 42 leaves WARNING in effect, giving the same single warning as
        // before.
        ShadowLog.clear();
        SendBirdCall.Options.setPreferredAudioSource(-1);
        assertEquals(List.of(Log.WARN), printedLevels());

        // At LOGGER_INFO the info line is printed before the warning.
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_INFO);
        ShadowLog.clear();
        SendBirdCall.Options.setPreferredAudioSource(-1);
        assertEquals(List.of(Log.INFO, Log.WARN), printedLevels());

        // LOGGER_NONE prints nothing at all.
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_NONE);
        ShadowLog.clear();
        SendBirdCall.Options.setPreferredAudioSource(-1);
        assertEquals(List.of(), printedLevels());
    }

    @Test
    public void threadOptionHandlerDeliversCallbacksOnItsThread() throws Exception {
        TestSupport.signIn("alice");
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        try {
            // With the HANDLER option, SDK callbacks are posted to this handler's looper rather
            // than the main looper.
            SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.HANDLER, new Handler(thread.getLooper()));
            AtomicReference<Thread> calledOn = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            SendBirdCall.authenticate(new AuthenticateParams("alice"), (u, e) -> {
                calledOn.set(Thread.currentThread());
                done.countDown();
            });
            TestSupport.await(done);
            // A HandlerThread is itself the Thread that runs its looper, so assertSame compares it
            // with the thread the callback ran on.
            assertSame(thread, calledOn.get());
        } finally {
            // Restores callbacks to the main looper so later tests receive them where they expect.
            SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.UI_THREAD, new Handler(Looper.getMainLooper()));
            thread.quitSafely();
        }
    }

    @Test
    public void ringingTimeoutEndsAnUnansweredCall() throws Exception {
        // the callee has signed in once, so it can be dialed, but nothing of it answers
        TestSupport.signIn("henry");
        // alice signs in last, so she is the current user who places the call.
        TestSupport.signIn("alice");
        // A ringing timeout of 1 is set first, so the call below ends quickly.
        SendBirdCall.Options.setRingingTimeout(1);
        SendBirdCall.Options.setRingingTimeout(-1);    // ignored: a negative delay would break the dial
        try {
            CountDownLatch ended = new CountDownLatch(1);
            AtomicReference<DirectCall> endedCall = new AtomicReference<>();
            // The listener is attached inside the dial handler; the test depends on onEnded firing
            // after that.
            SendBirdCall.dial(new DialParams("henry"), (call, e) -> {
                assertNull(e);
                call.setListener(new DirectCallListener() {
                    @Override
                    public void onConnected(DirectCall call) {
                    }

                    @Override
                    public void onEnded(DirectCall call) {
                        endedCall.set(call);
                        ended.countDown();
                    }
                });
            });
            TestSupport.await(ended);
            // An unanswered call ends with NO_ANSWER once the ringing timeout passes.
            assertEquals(DirectCallEndResult.NO_ANSWER, endedCall.get().getEndResult());
        } finally {
            // Resets the ringing timeout to 60 for later tests.
            SendBirdCall.Options.setRingingTimeout(60);
        }
    }

    @Test
    public void connectionTimeoutEndsACallThatNeverConnects() throws Exception {
        // ivan is a bare client of the server: he accepts, but never answers the offer, so no media can connect
        String ivanToken = JsonParser.parseString(TestSupport.http("POST", "/v1/users/ivan/login", "{\"app_id\":\"" + TestSupport.APP_ID + "\"}"))
                .getAsJsonObject().get("sbcall_session_token").getAsString();
        // ivan's session was made over raw HTTP, so only alice uses the SDK in this test.
        TestSupport.signIn("alice");
        // The connection timeout of 1 is kept; the following -1 is ignored.
        SendBirdCall.Options.setCallConnectionTimeout(1);
        SendBirdCall.Options.setCallConnectionTimeout(-1);    // ignored: a negative delay would break the call
        try {
            CountDownLatch dialed = new CountDownLatch(1);
            CountDownLatch ended = new CountDownLatch(1);
            AtomicReference<DirectCall> theCall = new AtomicReference<>();
            SendBirdCall.dial(new DialParams("ivan"), (call, e) -> {
                theCall.set(call);
                call.setListener(new DirectCallListener() {
                    @Override
                    public void onConnected(DirectCall call) {
                    }

                    @Override
                    public void onEnded(DirectCall call) {
                        ended.countDown();
                    }
                });
                // Counted down only after the listener is set, so the accept below cannot end the
                // call before onEnded is being watched.
                dialed.countDown();
            });
            TestSupport.await(dialed);
            // A CALL accept command in the server's JSON format, carrying the id of the call just
            // dialed.
            String accept = "{\"version\":1,\"request_id\":\"accept-1\",\"cmd\":\"CALL\",\"type\":\"accept\",\"payload\":{\"call_id\":\""
                    + theCall.get().getCallId() + "\"}}";
            // The response body must not report an error, so the accept reached the server.
            assertFalse(asIvan("/v1/action/direct_call", accept, ivanToken).contains("\"error\":true"));
            TestSupport.await(ended);
            // The call was accepted but never connected, so it ends with TIMED_OUT rather than
            // NO_ANSWER.
            assertEquals(DirectCallEndResult.TIMED_OUT, theCall.get().getEndResult());
        } finally {
            // Resets the connection timeout to 60 for later tests.
            SendBirdCall.Options.setCallConnectionTimeout(60);
        }
    }

    /**
     * Posts body as ivan, with his session token and a fixed client id, and returns the response
     * body as a string.
     */
    private static String asIvan(String path, String body, String sessionToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + TestSupport.host() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("SBCall-Session-Token", sessionToken);
        connection.setRequestProperty("SBCall-Client-Id", "ivan-device");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 or above the error stream is read, so error bodies come back as text
        // instead of an exception.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Collects the Android log levels of every entry printed under the "SendBirdCalls" tag since
     * ShadowLog was last cleared.
     */
    private static List<Integer> printedLevels() {
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendBirdCalls")) {
            levels.add(item.type);
        }
        return levels;
    }

    /**
     * Blocks until the handler runs and returns its error, or null on success; the user is not
     * returned.
     */
    private static SendBirdException authenticate(AuthenticateParams params) {
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.authenticate(params, (u, e) -> {
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        return error.get();
    }

    /** Runs an SDK call that reports through a CompletionHandler and returns its error. */
    private static SendBirdException complete(Consumer<CompletionHandler> call) {
        // The handler may be called on another thread, so the error is passed back through an
        // AtomicReference.
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        call.accept(e -> {
            error.set(e);
            done.countDown();
        });
        TestSupport.await(done);
        return error.get();
    }

    /**
     * Asks the stub whether the server currently holds token, reading its "registered" field.
     */
    private static boolean registered(String token) throws Exception {
        return JsonParser.parseString(TestSupport.http("GET", "/stub/push/" + token, null))
                .getAsJsonObject().get("registered").getAsBoolean();
    }
}
