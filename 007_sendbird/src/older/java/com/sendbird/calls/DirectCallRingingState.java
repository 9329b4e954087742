/*
 * Handles an incoming call while it rings, starting the state timer and the alive timer and
 * announcing RINGING. Accepting sends the accept request and hands the stored TURN credential to
 * the accepting state. Declining, the timer running out, or a remote cancel, decline, no-answer,
 * timeout or acceptance on another device all move the call to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallRingingState extends DirectCallState {
    /**
     * Kept only to pass on to the accepting state once the user accepts.
     */
    private TurnCredential mTurnCredential;

    DirectCallRingingState(TurnCredential turnCredential) {
        mTurnCredential = turnCredential;
    }

    @NonNull
    String getStateName() {
        return DirectCallRingingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.startStateTimer(getTimerDelay());
        call.startAliveTimer();
        call.dispatchEvent(DirectCall.DirectCallEventType.RINGING);
    }

    @Override
    void onDestroy(DirectCall call) {
        // Stops the state timer; the alive timer started in onCreate is not touched here.
        call.stopStateTimer();
    }

    @Override
    void accept(DirectCall call, AcceptParams params) {
        super.accept(call, params);
        call.sendAcceptRequest(params);
        call.changeState(new DirectCallAcceptingState(mTurnCredential));
    }

    @Override
    void end(DirectCall call) {
        super.end(call);
        // Ending a call that is still ringing is sent to the server as a decline.
        call.sendDeclineRequest();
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
        // The ringing timer running out is reported as no answer.
        call.sendNoAnswerRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onNoAnswerReceived(DirectCall call) {
        super.onNoAnswerReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onCancelReceived(DirectCall call) {
        super.onCancelReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onDeclineReceived(DirectCall call) {
        super.onDeclineReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onOtherDeviceAccepted(DirectCall call) {
        super.onOtherDeviceAccepted(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onTimeoutReceived(DirectCall call) {
        super.onTimeoutReceived(call);
        call.changeState(new DirectCallClosingState());
    }
}
