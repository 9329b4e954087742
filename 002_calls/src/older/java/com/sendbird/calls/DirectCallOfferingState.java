/*
 * Handles the caller's negotiation after the callee accepts: on entry it starts the connection
 * timer, announces that the call is established, and creates the first offer. The callee's answer
 * SDP is unpacked and applied, and the call's start time is updated at that moment. ICE connecting
 * moves to the connected state; if the connection timer fires first, a timeout end is sent whose
 * reason shows whether an answer ever came.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallOfferingState extends DirectCallState {
    /**
     * Set once an answer arrives and never reset; it splits a connection timeout into not
     * connected versus answer not received.
     */
    private boolean mIsAnswerReceived = false;

    @NonNull
    @Override
    String getStateName() {
        return DirectCallOfferingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        // The call is ended with a timeout request if the connection isn't established before this timer expires.
        stateManager.startConnectionTimer();

        DirectCall call = stateManager.getDirectCall();
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);
        // This state's onDestroy leaves the connection timer running; it is stopped when the
        // connected state is entered.
        call.createOffer(false);
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
    }

    @Override
    public void onAnswerReceived(DirectCallStateManager stateManager, AnswerPushCommand command) {
        super.onAnswerReceived(stateManager, command);
        mIsAnswerReceived = true;

        String sdp = StringUtils.uncompress(command.getSdp());
        DirectCall call = stateManager.getDirectCall();
        call.updateStartedAt();
        call.setRemoteDescription(SessionDescription.Type.ANSWER, sdp);
    }

    @Override
    public void onIceConnected(DirectCallStateManager stateManager) {
        super.onIceConnected(stateManager);

        stateManager.changeState(new DirectCallConnectedState(false));
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        DirectCall call = stateManager.getDirectCall();
        EndRequest request = new EndRequest(call.getCallId());
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void unknownEnd(DirectCallStateManager stateManager) {
        super.unknownEnd(stateManager);

        DirectCall call = stateManager.getDirectCall();
        UnknownEndRequest request = new UnknownEndRequest(call.getCallId());
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onConnectionTimeout(DirectCallStateManager stateManager) {
        super.onConnectionTimeout(stateManager);

        DirectCall call = stateManager.getDirectCall();
        TimeoutRequest request;
        // For example, an answer applied but ICE never connecting gives WEBRTC_NOT_CONNECTED,
        // while no answer at all gives ANSWER_NOT_RECEIVED.
        if (mIsAnswerReceived) {
            request = new TimeoutRequest(call.getCallId(), TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        }
        else {
            request = new TimeoutRequest(call.getCallId(), TimeoutRequest.Reason.ANSWER_NOT_RECEIVED);
        }
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command) {
        super.onEndReceived(stateManager, command);

        stateManager.changeState(new DirectCallClosingState());
    }
}
