/*
 * Handles the caller's side after the server has acknowledged the dial, while the callee is being
 * rung. Entry starts a state timer set to the ringing timeout, the alive timer and the audio
 * manager, and flushes queued status requests; onDestroy stops only the state timer. An accept
 * from the callee moves to offering, the timer running out sends a no-answer end, and a local end
 * sends a cancel.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallDialingState extends DirectCallState {
    DirectCallDialingState() {
        // The ringing timeout option is in seconds and the timer takes milliseconds, so a 60
        // second option becomes 60000.
        setStateTimerDelay(SendBirdCall.Options.mRingingTimeoutSec * 1000);
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallDialingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        stateManager.startStateTimer(getStateTimerDelay());

        DirectCall call = stateManager.getDirectCall();
        call.startAliveTimer();
        call.startAudioManager();
        call.sendPendingStatusRequests();
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
        stateManager.stopStateTimer();
    }

    @Override
    public void onAcceptReceived(DirectCallStateManager stateManager, AcceptPushCommand command) {
        super.onAcceptReceived(stateManager, command);

        // The callee's media constraints and TURN credential from the accept push are stored
        // before switching, so they are in place when the offering state creates the offer on
        // entry.
        stateManager.getDirectCall().setRemoteConstraints(command.getConstraints());
        stateManager.getDirectCall().setPeerConnectionClientConfiguration(command.getTurnCredential());
        stateManager.changeState(new DirectCallOfferingState());
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        DirectCall call = stateManager.getDirectCall();
        CancelRequest request = new CancelRequest(call.getCallId());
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
}
