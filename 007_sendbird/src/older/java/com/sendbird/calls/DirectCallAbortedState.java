/*
 * Handles a dial that was abandoned before its ack arrived. On entry it fails the dial callback
 * with error 1800100. When the ack later succeeds, it fills the call from the response and sends a
 * cancel for the created call. Either way, the ack moves the call straight to the ended state.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DialHandler;

class DirectCallAbortedState extends DirectCallState {

    private String mCalleeId;
    private DialHandler mDialHandler;

    /**
     * calleeId is stored but not read in this class.
     */
    DirectCallAbortedState(String calleeId, DialHandler handler) {
        super();
        mCalleeId = calleeId;
        mDialHandler = handler;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAbortedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        if (mDialHandler != null) {
            mDialHandler.onResult(null, SendBirdException.getSendBirdException(1800100));
        }
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }

    @Override
    public void onDialAckReceived(DirectCallStateManager context, DialResponse response, SendBirdException e) {
        super.onDialAckReceived(context, response, e);

        // Setting the call id first is required, since the CancelRequest is built from
        // call.getCallId().
        if (e == null) {
            final DirectCall call = context.getDirectCall();
            call.setVideoCall(response.isVideoCall());
            call.setCallId(response.getCallId());
            call.setCallUser(response.getCaller(), response.getCallee());

            // send cancel
            CancelRequest request = new CancelRequest(call.getCallId());
            call.sendBaseEndRequest(request);
        }

        // Runs on error too, skipping closing and ending because no call events were dispatched
        // for this call.
        context.changeState(new DirectCallEndedState());
    }
}
