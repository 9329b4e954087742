package com.sendbird.calls.example;

import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.DirectCallEndResult;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.TestSupport;
import com.sendbird.calls.handler.DirectCallListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

/** Direct calls between this test and the example run as the other party. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallTest {
    @Test
    public void dialAcceptConnectEnd() throws Exception {
        String host = TestSupport.startServer();
        try (OtherParty bob = OtherParty.start("bob", host)) {
            bob.waitFor("registerPushToken: ok");
            TestSupport.signIn("alice");
            CountDownLatch ended = new CountDownLatch(1);
            SendBirdCall.dial(new DialParams("bob"), (call, e) -> call.setListener(new DirectCallListener() {
                @Override
                public void onConnected(DirectCall call) {
                    call.end();
                }

                @Override
                public void onEnded(DirectCall call) {
                    ended.countDown();
                }
            }));
            TestSupport.await(ended);
            bob.waitFor("ended: completed");
            assertEquals(0, SendBirdCall.getOngoingCallCount());
        }
    }
}
