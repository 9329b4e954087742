package com.sendbird.calls;

import android.os.Looper;

import com.sendbird.calls.stub.server.CallsServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server in-process, points the SDK at it, and waits while the main looper runs. */
public final class TestSupport {
    public static final String APP_ID = "test-app";
    private static CallsServer server;

    private TestSupport() {}

    /** Starts the server once per test JVM and sets the SDK's host setting to it. */
    public static synchronized String startServer() throws IOException {
        if (server == null) {
            server = new CallsServer(0).start();
            System.setProperty("sendbird.calls.host", host());
        }
        return host();
    }

    public static String host() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Starts the server, inits the SDK and signs in as the user. */
    public static User signIn(String userId) throws IOException {
        startServer();
        SendBirdCall.init(RuntimeEnvironment.getApplication(), APP_ID);
        AtomicReference<User> user = new AtomicReference<>();
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SendBirdCall.authenticate(new AuthenticateParams(userId), (u, e) -> {
            user.set(u);
            error.set(e);
            done.countDown();
        });
        await(done);
        assertNull(error.get());
        return user.get();
    }

    /** Waits up to 60 s for the latch while running what the SDK posts to the main looper. */
    public static void await(CountDownLatch latch) {
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (latch.getCount() > 0) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                latch.await(10, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the server's REST API (its stub admin paths too) and returns the body. */
    public static String http(String method, String path, String body) throws IOException {
        return http(method, path, body, null);
    }

    /** The same, as the client of the session token when one is given. */
    public static String http(String method, String path, String body, String sessionToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host() + path).openConnection();
        connection.setRequestMethod(method);
        if (sessionToken != null) {
            connection.setRequestProperty("sbcall-session-token", sessionToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
