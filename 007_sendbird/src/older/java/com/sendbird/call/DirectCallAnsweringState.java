/*
 * State where the callee sets up WebRTC after accepting. On entry, it starts a state timer,
 * records the start time and dispatches ESTABLISHED. It then answers the offer, either the one
 * passed in or one that arrives later. WebRTC connecting moves it to Connected. Every other exit
 * listed here moves to Closing, sending a request first when the end is local or timed out.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallAnsweringState extends DirectCallState {
    private boolean mIsOfferReceived;
    private String mSdp;

    DirectCallAnsweringState(String sdp) {
        mSdp = sdp;
        // Tracks whether an offer has been seen, which decides the reason reported on timeout.
        mIsOfferReceived = sdp != null;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallAnsweringState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        // The timer runs only while this state is current; onDestroy stops it when the state
        // changes.
        call.startStateTimer(getTimerDelay());
        call.updateStartTimestamp();
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);
        if (mSdp != null) {
            // The remote offer must be set before createAnswer, since WebRTC builds the answer
            // against it.
            call.setRemoteDescription(SessionDescription.Type.OFFER, mSdp);
            call.createAnswer();
        }
    }

    @Override
    void onDestroy(DirectCall call) {
        call.stopStateTimer();
    }

    @Override
    void onOfferReceived(DirectCall call, String sdp) {
        super.onOfferReceived(call, sdp);
        mIsOfferReceived = true;
        call.setRemoteDescription(SessionDescription.Type.OFFER, sdp);
        call.createAnswer();
    }

    @Override
    void onWebRtcConnected(DirectCall call) {
        super.onWebRtcConnected(call);
        call.changeState(new DirectCallConnectedState());
    }

    @Override
    void end(DirectCall call) {
        super.end(call);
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
    void timeout(DirectCall call) {
        super.timeout(call);
        // The reason depends on whether an offer arrived. Answering(null) with no offer before the
        // timer fires sends OFFER_NOT_RECEIVED. An offer that arrived without a connection sends
        // WEBRTC_NOT_CONNECTED.
        if (mIsOfferReceived) {
            call.sendTimeoutRequest(TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        } else {
            call.sendTimeoutRequest(TimeoutRequest.Reason.OFFER_NOT_RECEIVED);
        }
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onEndReceived(DirectCall call) {
        super.onEndReceived(call);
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
