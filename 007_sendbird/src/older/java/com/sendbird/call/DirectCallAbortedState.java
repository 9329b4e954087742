/*
 * State for a dial abandoned before its acknowledgement arrives. On entry, it fails the dial
 * handler. When the ack arrives, it sends a cancel only if the dial succeeded, then moves to
 * Ended.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import com.sendbird.call.handler.DialHandler;

class DirectCallAbortedState extends DirectCallState {
    private DialHandler mDialHandler;

    DirectCallAbortedState(DialHandler handler) {
        mDialHandler = handler;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAbortedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        if (mDialHandler != null) mDialHandler.onResult(null, SendBirdException.getSendBirdException(1800100));
    }

    @Override
    void onDestroy(DirectCall call) {
    }

    @Override
    void onDialAckReceived(DirectCall call, SendBirdException e) {
        super.onDialAckReceived(call, e);

        // A failed ack skips the cancel request; either way the call moves to Ended.
        if (e == null) call.sendCancelRequest();
        call.changeState(new DirectCallEndedState());
    }
}
