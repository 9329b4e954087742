/*
 * State after the callee accepts, waiting for the accept ack or an offer. A successful ack moves
 * to Answering without an SDP, and an offer moves to Answering with it. An ack error, a local or
 * unknown end, or a received cancel, decline or timeout moves to Closing.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallAcceptingState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallAcceptingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
    }

    @Override
    void onDestroy(DirectCall call) {
    }

    @Override
    void onAcceptAckReceived(DirectCall call, SendBirdException e) {
        super.onAcceptAckReceived(call, e);

        if (e != null) {
            call.changeState(new DirectCallClosingState());
        } else {
            // A null SDP leaves Answering waiting for the offer. If its timer fires first, it
            // reports OFFER_NOT_RECEIVED.
            call.changeState(new DirectCallAnsweringState(null));
        }
    }

    @Override
    void onOfferReceived(DirectCall call, String sdp) {
        super.onOfferReceived(call, sdp);
        call.changeState(new DirectCallAnsweringState(sdp));
    }

    @Override
    void end(DirectCall call) {
        super.end(call);
        // A local end sends its request before closing; received cancels, declines and timeouts
        // only close.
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
    void onTimeoutReceived(DirectCall call) {
        super.onTimeoutReceived(call);
        call.changeState(new DirectCallClosingState());
    }
}
