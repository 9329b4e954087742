/*
 * Handles the first stage of an outgoing direct call. It sets up the peer connection client, sends
 * the dial request and waits for the server's acknowledgement. On success the call moves to
 * dialing; on error it moves to ended. The dial handler hears the outcome once, and ending before
 * the acknowledgement aborts the call instead.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DialHandler;

class DirectCallIdleState extends DirectCallState {
    private String mCalleeId;
    private DialHandler mDialHandler;

    DirectCallIdleState(String calleeId, DialHandler dialHandler) {
        mCalleeId = calleeId;
        mDialHandler = dialHandler;
    }

    @NonNull
    String getStateName() {
        return DirectCallIdleState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.createPeerConnectionClient(null);
        call.sendDialRequest(mCalleeId);
    }

    @Override
    void onDestroy(DirectCall call) {
    }

    @Override
    void onDialAckReceived(DirectCall call, SendBirdException e) {
        super.onDialAckReceived(call, e);
        call.startAudioManager();
        if (e != null) {
            call.changeState(new DirectCallEndedState());
        } else {
            call.changeState(new DirectCallDialingState());
        }
        if (mDialHandler != null) {
            // The handler gets the call only on success; on failure it gets null and the error.
            mDialHandler.onResult(e == null ? call : null, e);
        }
    }

    @Override
    void end(DirectCall call) {
        super.end(call);
        call.abort();
        call.changeState(new DirectCallAbortedState(mDialHandler));
    }
}
