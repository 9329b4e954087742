/*
 * Runs an ICE restart by renegotiating the session description, with a 30-second limit (30000 ms)
 * after which the call is ended as connection lost. On entry the caller creates a fresh offer,
 * while a callee applies the offer SDP it was handed. Later offers and answers from the peer are
 * unpacked and applied as remote descriptions. When ICE reconnects the call returns to the
 * connected state marked as reconnected, and any end, local or remote, leads to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallIceRestartingState extends DirectCallState {
    /**
     * Uncompressed offer SDP from the peer, or null when the restart was triggered by an ICE
     * failure in the reconnecting state.
     */
    private String mSdp;

    DirectCallIceRestartingState(String sdp) {
        setStateTimerDelay(30000);
        mSdp = sdp;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallIceRestartingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        stateManager.startStateTimer(getStateTimerDelay());

        // A callee with an SDP applies it as the remote offer; a caller ignores any SDP and calls
        // createOffer with true, where the first offer in the offering state passes false; a
        // callee with a null SDP does nothing here until an offer arrives through onOfferReceived.
        if (mSdp != null && stateManager.getDirectCall().getMyRole() == DirectCallUserRole.CALLEE) {
            stateManager.getDirectCall().setRemoteDescription(SessionDescription.Type.OFFER, mSdp);
        } else if (stateManager.getDirectCall().getMyRole() == DirectCallUserRole.CALLER) {
            stateManager.getDirectCall().createOffer(true);
        }
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
        stateManager.stopStateTimer();
    }

    @Override
    public void onOfferReceived(DirectCallStateManager stateManager, OfferPushCommand command) {
        super.onOfferReceived(stateManager, command);

        String sdp = StringUtils.uncompress(command.getSdp());
        stateManager.getDirectCall().setRemoteDescription(SessionDescription.Type.OFFER, sdp);
    }

    @Override
    public void onAnswerReceived(DirectCallStateManager stateManager, AnswerPushCommand command) {
        super.onAnswerReceived(stateManager, command);

        String sdp = StringUtils.uncompress(command.getSdp());
        stateManager.getDirectCall().setRemoteDescription(SessionDescription.Type.ANSWER, sdp);
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        EndRequest request = new EndRequest(stateManager.getDirectCall().getCallId());
        stateManager.getDirectCall().sendBaseEndRequest(request);
        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void unknownEnd(DirectCallStateManager stateManager) {
        super.unknownEnd(stateManager);

        UnknownEndRequest request = new UnknownEndRequest(stateManager.getDirectCall().getCallId());
        stateManager.getDirectCall().sendBaseEndRequest(request);
        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onStateTimeout(DirectCallStateManager stateManager) {
        super.onStateTimeout(stateManager);

        ConnectionLostRequest request = new ConnectionLostRequest(stateManager.getDirectCall().getCallId());
        stateManager.getDirectCall().sendBaseEndRequest(request);
        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command) {
        super.onEndReceived(stateManager, command);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onIceConnected(DirectCallStateManager stateManager) {
        super.onIceConnected(stateManager);

        stateManager.changeState(new DirectCallConnectedState(true));
    }
}
