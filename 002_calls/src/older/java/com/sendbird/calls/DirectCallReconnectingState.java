/*
 * Waits up to 30 seconds for the media connection to come back after the connected state lost it,
 * announcing RECONNECTING on entry. ICE reconnecting on its own returns the call to connected as a
 * reconnect, while a peer offer or an ICE failure escalates to an ICE restart. If the timer runs
 * out the call is ended as connection lost, and any local or remote end goes to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallReconnectingState extends DirectCallState {
    /**
     * Offer SDP passed from the connected state, or null when the loss came from an ICE disconnect
     * or failure.
     */
    private String mSdp;

    DirectCallReconnectingState(String sdp) {
        setStateTimerDelay(30000);
        mSdp = sdp;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallReconnectingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        stateManager.startStateTimer(getStateTimerDelay());
        stateManager.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.RECONNECTING);

        // With a pending offer there is nothing to wait for, so after the timer starts and the
        // event is sent the state moves directly on to ICE restarting with that SDP.
        if (mSdp != null) {
            stateManager.changeState(new DirectCallIceRestartingState(mSdp));
        }
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
        stateManager.stopStateTimer();
    }

    @Override
    public void onIceConnected(DirectCallStateManager stateManager) {
        super.onIceConnected(stateManager);

        stateManager.changeState(new DirectCallConnectedState(true));
    }

    @Override
    public void onOfferReceived(DirectCallStateManager stateManager, OfferPushCommand command) {
        super.onOfferReceived(stateManager, command);

        String sdp = StringUtils.uncompress(command.getSdp());
        stateManager.changeState(new DirectCallIceRestartingState(sdp));
    }

    @Override
    public void onIceFailed(DirectCallStateManager stateManager) {
        super.onIceFailed(stateManager);

        // Null because no remote offer exists; in ICE restarting a caller then creates a new
        // offer.
        stateManager.changeState(new DirectCallIceRestartingState(null));
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        super.end(stateManager);

        DirectCall call = stateManager.getDirectCall();
        EndRequest request = new EndRequest(call.getCallId());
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
    public void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command) {
        super.onEndReceived(stateManager, command);

        stateManager.changeState(new DirectCallClosingState());
    }

    @Override
    public void onStateTimeout(DirectCallStateManager stateManager) {
        super.onStateTimeout(stateManager);

        DirectCall call = stateManager.getDirectCall();
        ConnectionLostRequest request = new ConnectionLostRequest(call.getCallId());
        call.sendBaseEndRequest(request);

        stateManager.changeState(new DirectCallClosingState());
    }
}
