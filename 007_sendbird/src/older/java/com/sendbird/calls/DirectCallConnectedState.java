/*
 * Active call state that dispatches CONNECTED, or RECONNECTED when built with true. A new offer
 * moves to reconnecting with its SDP, and an ICE disconnect or failure moves there without one.
 * Local or remote ends go to closing, with a request sent for local ones.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallConnectedState extends DirectCallState {

    /**
     * Only picks which event onCreate dispatches.
     */
    private boolean mIsReconnected;

    DirectCallConnectedState(boolean isReconnected) {
        super();
        mIsReconnected = isReconnected;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallConnectedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        if (mIsReconnected) {
            context.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.RECONNECTED);
        } else {
            context.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.CONNECTED);
        }
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }

    @Override
    public void onOfferReceived(DirectCallStateManager context, OfferPushCommand command) {
        super.onOfferReceived(context, command);
        String sdp = StringUtils.uncompress(command.getSdp());
        // A renegotiation offer is decompressed and handed to the reconnecting state to apply.
        context.changeState(new DirectCallReconnectingState(sdp));
    }

    @Override
    public void onIceDisconnected(DirectCallStateManager context) {
        super.onIceDisconnected(context);
        // A null SDP means reconnecting starts without a remote offer.
        context.changeState(new DirectCallReconnectingState(null));
    }

    @Override
    public void onIceFailed(DirectCallStateManager context) {
        super.onIceFailed(context);
        context.changeState(new DirectCallReconnectingState(null));
    }

    @Override
    public void end(DirectCallStateManager context) {
        super.end(context);

        DirectCall call = context.getDirectCall();
        // A connected call is ended with EndRequest. Only the dialing state uses CancelRequest.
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

    @Override
    public void onEndReceived(DirectCallStateManager context, BaseEndPushCommand command) {
        super.onEndReceived(context, command);
        context.changeState(new DirectCallClosingState());
    }
}
