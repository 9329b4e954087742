/*
 * Callee state after accepting, waiting for the accept ack or the caller's offer. On entry it sets
 * call options, builds the peer connection configuration from the TURN credential and starts
 * audio. A failed ack ends the call as ACCEPT_FAILED. A successful ack moves to answering without
 * an SDP. An offer that arrives first moves to answering with the decompressed SDP. Local or
 * remote ends send the matching request if needed and move to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallAcceptingState extends DirectCallState {

    private TurnCredential mTurnCredential;

    DirectCallAcceptingState(TurnCredential turnCredential) {
        super();

        mTurnCredential = turnCredential;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAcceptingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        DirectCall call = context.getDirectCall();
        // Options and peer connection configuration are applied here, before an offer can be
        // processed in the answering state.
        call.setCallOptions();
        call.setPeerConnectionClientConfiguration(mTurnCredential);
        call.startAudioManager();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }

    @Override
    public void onAcceptAckReceived(DirectCallStateManager context, AcceptResponse response, SendBirdException e) {
        super.onAcceptAckReceived(context, response, e);

        if (e != null) {
            context.getDirectCall().setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED);
            context.changeState(new DirectCallClosingState());
        } else {
            // A null SDP makes the answering state wait for the offer.
            context.changeState(new DirectCallAnsweringState(null));
        }
    }

    @Override
    public void onOfferReceived(DirectCallStateManager context, OfferPushCommand command) {
        super.onOfferReceived(context, command);

        // Offers arrive compressed and are decompressed before use as a session description.
        String sdp = StringUtils.uncompress(command.getSdp());
        context.changeState(new DirectCallAnsweringState(sdp));
    }

    @Override
    public void end(DirectCallStateManager context) {
        super.end(context);

        DirectCall call = context.getDirectCall();
        // EndRequest is used here, while unknownEnd sends an UnknownEndRequest. Both go to closing
        // without waiting for a reply.
        EndRequest request = new EndRequest(call.getCallId());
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

    /**
     * The remote side already ended the call, so no request is sent.
     */
    @Override
    public void onEndReceived(DirectCallStateManager context, BaseEndPushCommand command) {
        super.onEndReceived(context, command);
        context.changeState(new DirectCallClosingState());
    }
}
