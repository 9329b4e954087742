/*
 * Callee state that applies the caller's offer and waits for ICE to connect. On entry it starts
 * the state timer, dispatches ESTABLISHED and, if an SDP was passed in, sets it as the remote
 * offer and creates an answer. An offer may also arrive later through onOfferReceived. ICE
 * connection moves to connected. A local end, a remote end or a timeout moves to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallAnsweringState extends DirectCallState {

    private String mSdp;
    /**
     * Chooses the timeout reason: false means no offer was seen, true means the offer came but
     * WebRTC never connected.
     */
    private boolean mIsOfferReceived;

    DirectCallAnsweringState(String sdp) {
        super();

        mSdp = sdp;
        mIsOfferReceived = (sdp != null);
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAnsweringState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        Logger.d("[DirectCallAnsweringState] onCreate() => (sdp == null) ? " + (mSdp == null));
        // If the timer expires before a transition, onStateTimeout runs. onDestroy stops it, so
        // any transition out cancels the timeout.
        context.startStateTimer(getTimerDelay());

        DirectCall call = context.getDirectCall();
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);
        if (mSdp != null) {
            handleReceivedOffer(call, mSdp);
        }
    }

    @Override
    void onDestroy(DirectCallStateManager context) {
        context.stopStateTimer();
    }

    @Override
    public void onOfferReceived(DirectCallStateManager context, OfferPushCommand command) {
        super.onOfferReceived(context, command);
        // Offers are decompressed before use, as in the accepting state.
        String sdp = StringUtils.uncompress(command.getSdp());
        handleReceivedOffer(context.getDirectCall(), sdp);
    }

    @Override
    public void onIceConnected(DirectCallStateManager context) {
        super.onIceConnected(context);
        // false marks a first connection, so the connected state dispatches CONNECTED rather than
        // RECONNECTED.
        context.changeState(new DirectCallConnectedState(false));
    }

    @Override
    public void end(DirectCallStateManager context) {
        super.end(context);

        DirectCall call = context.getDirectCall();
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
    public void onStateTimeout(DirectCallStateManager context) {
        super.onStateTimeout(context);

        DirectCall call = context.getDirectCall();
        TimeoutRequest request;
        // For example, a timeout after handleReceivedOffer has run reports WEBRTC_NOT_CONNECTED.
        if (mIsOfferReceived) {
            request = new TimeoutRequest(call.getCallId(), TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        } else {
            request = new TimeoutRequest(call.getCallId(), TimeoutRequest.Reason.OFFER_NOT_RECEIVED);
        }
        call.sendBaseEndRequest(request);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager context, BaseEndPushCommand command) {
        super.onEndReceived(context, command);
        context.changeState(new DirectCallClosingState());
    }

    /**
     * The remote offer must be set before createAnswer can build a matching answer. The flag is
     * set first, so a timeout after this reports WEBRTC_NOT_CONNECTED.
     */
    private void handleReceivedOffer(DirectCall call, String sdp) {
        mIsOfferReceived = true;
        call.updateStartedAt();
        call.setRemoteDescription(SessionDescription.Type.OFFER, sdp);
        call.createAnswer();
    }
}
