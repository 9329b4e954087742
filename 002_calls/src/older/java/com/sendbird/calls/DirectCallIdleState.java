/*
 * Starts an outgoing call: on entry it creates the peer connection client and sends the dial
 * request for the stored callee. The dial acknowledgement decides the next state, with success
 * leading to dialing and failure to ended, and the dial handler, when given, gets the outcome
 * either way. Ending before the acknowledgement aborts the call and hands the callee and handler
 * to the aborted state.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DialHandler;

class DirectCallIdleState extends DirectCallState {
    private String mCalleeId;
    private DialHandler mDialHandler;

    DirectCallIdleState(String calleeId, DialHandler handler) {
        mCalleeId = calleeId;
        mDialHandler = handler;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallIdleState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        DirectCall call = stateManager.getDirectCall();
        call.createPeerConnectionClient();
        call.sendDialRequest(mCalleeId);
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
    }

    @Override
    public void onDialAckReceived(DirectCallStateManager stateManager, DialResponse response, SendBirdException e) {
        super.onDialAckReceived(stateManager, response, e);

        DirectCall call = stateManager.getDirectCall();
        // The call only learns its ID, video flag and users from a successful response, so these
        // are set before dialing starts and before the handler sees the call.
        if (e == null) {
            call.setVideoCall(response.isVideoCall());
            call.setCallId(response.getCallId());
            call.setCallUser(response.getCaller(), response.getCallee());
            stateManager.changeState(new DirectCallDialingState());
        }
        else {
            stateManager.getDirectCall().onDialFailed();
            stateManager.changeState(new DirectCallEndedState());
        }

        if (mDialHandler != null) {
            // The handler gets the call with a null exception on success, and null with the
            // exception on failure.
            mDialHandler.onResult(e == null ? call : null, e);
        }
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        stateManager.getDirectCall().abort();
        stateManager.changeState(new DirectCallAbortedState(mCalleeId, mDialHandler));
    }

    @Override
    public void unknownEnd(DirectCallStateManager stateManager) {
        super.unknownEnd(stateManager);

        DirectCall call = stateManager.getDirectCall();
        UnknownEndRequest request = new UnknownEndRequest(call.getCallId());
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }
}
