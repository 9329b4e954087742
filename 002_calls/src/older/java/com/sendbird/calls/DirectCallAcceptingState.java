/*
 * The callee's call state after accepting, while the accept ack and the caller's offer are
 * awaited. Entering the state starts the connection timer and sets up call options, the TURN
 * credential and audio. The accept ack or an early offer moves the call to answering. An ack
 * error, a local end, a timeout or a remote end all move it to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallAcceptingState extends DirectCallState {
    private TurnCredential mTurnCredential;

    DirectCallAcceptingState(TurnCredential turnCredential) {
        mTurnCredential = turnCredential;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAcceptingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        // The timer covers the time until the connection is made; if it fires, onConnectionTimeout
        // runs.
        context.startConnectionTimer();

        DirectCall call = context.getDirectCall();
        call.setCallOptions();
        call.setPeerConnectionClientConfiguration(mTurnCredential);
        call.startAudioManager();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {}

    @Override
    public void onAcceptAckReceived(DirectCallStateManager context, AcceptResponse response, SendBirdException e) {
        super.onAcceptAckReceived(context, response, e);

        if (e != null) {
            context.getDirectCall().setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED);
            context.changeState(new DirectCallClosingState());
        } else {
            // With a null SDP, the answering state starts with no offer yet and waits for the
            // offer push.
            context.changeState(new DirectCallAnsweringState(null));
        }
    }

    @Override
    public void onOfferReceived(DirectCallStateManager context, OfferPushCommand command) {
        super.onOfferReceived(context, command);

        // The offer may come before the accept ack; its compressed SDP is expanded and passed on
        // to the answering state.
        String sdp = StringUtils.uncompress(command.getSdp());
        context.changeState(new DirectCallAnsweringState(sdp));
    }

    @Override
    public void end(DirectCallStateManager context) {
        super.end(context);
        EndRequest request = new EndRequest(context.getDirectCall().getCallId());
        context.getDirectCall().sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void unknownEnd(DirectCallStateManager context) {
        super.unknownEnd(context);
        UnknownEndRequest request = new UnknownEndRequest(context.getDirectCall().getCallId());

        context.getDirectCall().sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void onConnectionTimeout(DirectCallStateManager context) {
        super.onConnectionTimeout(context);

        DirectCall call = context.getDirectCall();
        // In this state no offer has come yet, so a timeout is always reported as
        // OFFER_NOT_RECEIVED.
        TimeoutRequest request = new TimeoutRequest(call.getCallId(), TimeoutRequest.Reason.OFFER_NOT_RECEIVED);

        call.sendBaseEndRequest(request);

        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager context, BaseEndPushCommand command) {
        super.onEndReceived(context, command);

        context.changeState(new DirectCallClosingState());
    }
}
