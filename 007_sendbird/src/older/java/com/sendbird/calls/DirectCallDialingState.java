/*
 * Caller state while the callee is ringing. On entry it starts the ring timeout, the alive timer
 * and audio, and sends pending status requests. When the callee accepts, it stores the remote
 * constraints and TURN configuration, then moves to offering. A local end sends a cancel, a
 * timeout sends no-answer, and a remote end sends nothing; each then moves to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallDialingState extends DirectCallState {

    DirectCallDialingState() {
        super();
        // Converts the ring timeout from seconds to milliseconds, so 30 s becomes 30000.
        setTimerDelay(SendBirdCall.Options.mRingingTimeoutSec * 1000);
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallDialingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        DirectCall call = context.getDirectCall();
        // Expiry calls onStateTimeout, and onDestroy stops the timer when the state is left.
        context.startStateTimer(getTimerDelay());

        call.startAliveTimer();
        call.startAudioManager();
        call.sendPendingStatusRequests();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {
        context.stopStateTimer();
    }

    @Override
    public void onAcceptReceived(DirectCallStateManager context, AcceptPushCommand command) {
        super.onAcceptReceived(context, command);
        // Constraints and peer connection configuration must be set before offering creates the
        // offer.
        context.getDirectCall().setRemoteConstraints(command.getConstraints());
        context.getDirectCall().setPeerConnectionClientConfiguration(command.getTurnCredential());
        context.changeState(new DirectCallOfferingState());
    }

    @Override
    public void end(DirectCallStateManager context) {
        super.end(context);

        DirectCall call = context.getDirectCall();
        // Before an answer, the caller cancels with CancelRequest rather than EndRequest.
        CancelRequest request = new CancelRequest(call.getCallId());
        call.sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void unknownEnd(DirectCallStateManager context) {
        super.unknownEnd(context);

        DirectCall call = context.getDirectCall();
        UnknownEndRequest request = new UnknownEndRequest(call.getCallId());
        call.sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void onStateTimeout(DirectCallStateManager context) {
        super.onStateTimeout(context);

        DirectCall call = context.getDirectCall();
        // NoAnswerRequest records that the ring timeout expired unanswered.
        NoAnswerRequest request = new NoAnswerRequest(call.getCallId());
        call.sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager context, BaseEndPushCommand command) {
        super.onEndReceived(context, command);
        context.changeState(new DirectCallClosingState());
    }
}
