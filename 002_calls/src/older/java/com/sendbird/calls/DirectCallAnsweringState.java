/*
 * The callee's call state from the accept ack until the media link is connected. On entry it
 * reports the call as established and, if an offer SDP came with it, answers that offer at once;
 * otherwise it answers the offer push when it arrives. An ICE connection moves the call to
 * connected, while a local end, a remote end or a timeout moves it to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallAnsweringState extends DirectCallState {
    private String mSdp;
    /**
     * Set true by the constructor when an SDP is given, and by each received offer; it picks the
     * timeout reason.
     */
    private boolean mIsOfferReceived;

    DirectCallAnsweringState(String sdp) {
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

        DirectCall call = context.getDirectCall();
        // ESTABLISHED is sent before the offer is handled, so it arrives before any answer is
        // made.
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);

        if (mSdp != null) {
            handleReceivedOffer(call, mSdp);
        }
    }

    @Override
    void onDestroy(DirectCallStateManager context) {}

    @Override
    public void onOfferReceived(DirectCallStateManager context, OfferPushCommand command) {
        super.onOfferReceived(context, command);

        String sdp = StringUtils.uncompress(command.getSdp());
        handleReceivedOffer(context.getDirectCall(), sdp);
    }

    @Override
    public void onIceConnected(DirectCallStateManager context) {
        super.onIceConnected(context);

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
    public void onConnectionTimeout(DirectCallStateManager context) {
        super.onConnectionTimeout(context);

        DirectCall call = context.getDirectCall();
        TimeoutRequest request = null;

        // With an offer, the timeout means the media link never came up; without one, the offer
        // itself never arrived.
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

    private void handleReceivedOffer(DirectCall call, String sdp) {
        mIsOfferReceived = true;
        call.updateStartedAt();
        // WebRTC requires the remote offer to be set before an answer can be created, so these two
        // steps must keep this order.
        call.setRemoteDescription(SessionDescription.Type.OFFER, sdp);
        call.createAnswer();
    }
}
