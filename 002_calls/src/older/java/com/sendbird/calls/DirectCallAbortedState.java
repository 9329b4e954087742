/*
 * A direct-call state that fails the pending dial as soon as it is entered. If a dial
 * acknowledgement still arrives, it sends a cancel request when the acknowledgement succeeded, and
 * then moves the call to the ended state.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DialHandler;

class DirectCallAbortedState extends DirectCallState {
    private String mCalleeId;
    private DialHandler mDialHandler;

    DirectCallAbortedState(String calleeId, DialHandler handler) {
        mCalleeId = calleeId;
        mDialHandler = handler;
    }

    @NonNull String getStateName() {
        return DirectCallAbortedState.class.getSimpleName();
    }

    /**
     * The dial handler gets the error when this state is created, before any acknowledgement
     * arrives.
     */
    void onCreate(DirectCall directCall) {
        if (mDialHandler != null) {
            mDialHandler.onResult(null, SendBirdException.getSendBirdException(1800100));
        }
    }

    void onDestroy(DirectCall directCall) {
    }

    @Override
    void onDialAckReceived(DirectCall directCall, SendBirdException e) {
        super.onDialAckReceived(directCall, e);

        // A cancel request is sent only when the acknowledgement carried no error; in both cases
        // the call then moves to the ended state.
        if (e == null) {
            directCall.sendCancelRequest();
        }
        directCall.changeState(new DirectCallEndedState());
    }
}
