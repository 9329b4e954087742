/*
 * Runs the caller side once the call is established. It announces ESTABLISHED, creates the SDP
 * offer and waits for the answer and for ICE to connect, under a state timer that onDestroy stops.
 * ICE connecting moves the call to connected. A local end, unknown end or timeout, or a remote
 * decline, end or timeout, moves it to closing; only the local paths first send a request to the
 * server.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallOfferingState extends DirectCallState {
    /**
     * Set once the answer arrives; timeout() uses it to tell the server which step failed.
     */
    private boolean mIsAnswerReceived = false;

    @NonNull
    String getStateName() {
        return DirectCallOfferingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        // Uses the base default of 60000 ms, as this state never changes its delay.
        call.startStateTimer(getTimerDelay());
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);
        call.createOffer();
    }

    @Override
    void onDestroy(DirectCall call) {
        call.stopStateTimer();
    }

    @Override
    void onAnswerReceived(DirectCall call, String sdp) {
        super.onAnswerReceived(call, sdp);
        mIsAnswerReceived = true;
        call.updateStartTimestamp();
        call.setRemoteDescription(SessionDescription.Type.ANSWER, sdp);
    }

    @Override
    void onIceConnected(DirectCall call) {
        super.onIceConnected(call);
        // NOTE: Direct call init -> ...-> offering -> (ice connected) -> connected
        call.changeState(new DirectCallConnectedState(false));
    }

    @Override
    void end(DirectCall call) {
        super.end(call);
        call.sendEndRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void unknownEnd(DirectCall call) {
        super.unknownEnd(call);
        call.sendUnknownEndRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void timeout(DirectCall call) {
        super.timeout(call);
        // An answer with no ICE connection yet is reported as WEBRTC_NOT_CONNECTED; no answer at
        // all is reported as ANSWER_NOT_RECEIVED.
        if (mIsAnswerReceived) {
            call.sendTimeoutRequest(TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        } else {
            call.sendTimeoutRequest(TimeoutRequest.Reason.ANSWER_NOT_RECEIVED);
        }
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onDeclineReceived(DirectCall call) {
        super.onDeclineReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onEndReceived(DirectCall call) {
        super.onEndReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onTimeoutReceived(DirectCall call) {
        super.onTimeoutReceived(call);
        call.changeState(new DirectCallClosingState());
    }
}
