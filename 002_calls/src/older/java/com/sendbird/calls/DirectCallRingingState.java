/*
 * Handles an incoming call before it is answered: on entry it starts a state timer set to the
 * ringing timeout, starts the alive timer, creates the peer connection client and announces
 * RINGING. Accepting sends the accept request and moves to the accepting state with the stored
 * TURN credential. Declining, a no-answer timeout, an end push, an end acknowledgement or another
 * device accepting all lead to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallRingingState extends DirectCallState {
    /**
     * Kept from construction until accept, where it is only handed on to the accepting state.
     */
    private TurnCredential mTurnCredential;

    DirectCallRingingState(TurnCredential turnCredential) {
        setStateTimerDelay(SendBirdCall.Options.mRingingTimeoutSec * 1000);
        mTurnCredential = turnCredential;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallRingingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        stateManager.startStateTimer(getStateTimerDelay());
        DirectCall call = stateManager.getDirectCall();
        call.startAliveTimer();
        call.createPeerConnectionClient();
        call.dispatchEvent(DirectCall.DirectCallEventType.RINGING);
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
        stateManager.stopStateTimer();
    }

    @Override
    public void accept(DirectCallStateManager stateManager) {
        super.accept(stateManager);
        stateManager.getDirectCall().sendAcceptRequest();
        stateManager.changeState(new DirectCallAcceptingState(mTurnCredential));
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        DirectCall call = stateManager.getDirectCall();
        // Ending while still ringing is sent as a decline rather than a plain end.
        DeclineRequest request = new DeclineRequest(call.getCallId());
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
    public void onStateTimeout(DirectCallStateManager stateManager) {
        super.onStateTimeout(stateManager);

        DirectCall call = stateManager.getDirectCall();
        NoAnswerRequest request = new NoAnswerRequest(call.getCallId());
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command) {
        super.onEndReceived(stateManager, command);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndAckReceived(DirectCallStateManager stateManager, BaseEndResponse response, SendBirdException e) {
        // The end acknowledgement moves to closing whether or not it carried an error; the base
        // only records the result when there is none.
        super.onEndAckReceived(stateManager, response, e);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onOtherDeviceAccepted(DirectCallStateManager stateManager) {
        // The base records OTHER_DEVICE_ACCEPTED as the local end result before this state closes,
        // and no end request is sent.
        super.onOtherDeviceAccepted(stateManager);

        stateManager.changeState(new DirectCallClosingState());
    }
}
