/*
 * Checks the SDK's entry points in a fresh process. Before a successful init, each of
 * authenticate, getCurrentUser, registerPushToken, deauthenticate and handleFirebaseMessageData
 * throws the not-initialized error. Init with an empty app id returns false and changes nothing.
 * Init with the test app id works, and then no user is current until sign-in.
 */
package com.sendbird.calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The SDK's start, in a JVM of its own: before init every call throws; an empty app id does not init. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void callsBeforeInitThrowUntilInitWithAnAppId() throws Exception {
        // Starting the server only sets the host property and does not init the SDK, so the first
        // round of checks still finds no instance.
        TestSupport.startServer();
        assertBeforeInit();

        assertFalse(SendBirdCall.init(RuntimeEnvironment.getApplication(), ""));
        assertBeforeInit();

        assertTrue(SendBirdCall.init(RuntimeEnvironment.getApplication(), TestSupport.APP_ID));
        // A successful init alone signs no one in: the current user stays null until authenticate
        // completes.
        assertNull(SendBirdCall.getCurrentUser());
        assertEquals("alice", TestSupport.signIn("alice").getUserId());
    }

    private static void assertBeforeInit() {
        assertInitError(assertThrows(RuntimeException.class, () -> SendBirdCall.authenticate(new AuthenticateParams("alice"), null)));
        assertInitError(assertThrows(RuntimeException.class, SendBirdCall::getCurrentUser));
        assertInitError(assertThrows(RuntimeException.class, () -> SendBirdCall.registerPushToken("token", false, null)));
        assertInitError(assertThrows(RuntimeException.class, () -> SendBirdCall.deauthenticate(null)));
        assertInitError(assertThrows(RuntimeException.class, () -> SendBirdCall.handleFirebaseMessageData(Map.of())));
    }

    /**
     * Each of the five calls must fail with exactly this message; a runtime exception with any
     * other message fails the test.
     */
    private static void assertInitError(RuntimeException e) {
        assertEquals("SendBirdCall instance not initialized.", e.getMessage());
    }
}
