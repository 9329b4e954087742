package com.sendbird.calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Start and sign-in: init, authenticate. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void authenticateReturnsTheUserAndKeepsIt() throws Exception {
        User user = TestSupport.signIn("alice");
        assertEquals("alice", user.getUserId());
        assertEquals("alice", SendBirdCall.getCurrentUser().getUserId());
    }
}
