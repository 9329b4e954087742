/*
 * Handles a call whose media connection is up, either for the first time or after a reconnect. On
 * entry it stops the connection timer, tells listeners the call connected or reconnected, and
 * starts the stats timer, which onDestroy stops again. A new offer, an ICE disconnect or an ICE
 * failure sends the call to the reconnecting state, while a local or remote end sends it to
 * closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallConnectedState extends DirectCallState {
    /**
     * True when entered from the reconnecting or ICE restarting state, false when entered from
     * offering; it picks the event to dispatch and is passed on to the stats timer.
     */
    private boolean mIsReconnected;

    DirectCallConnectedState(boolean isReconnected) {
        this.mIsReconnected = isReconnected;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallConnectedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
        stateManager.stopConnectionTimer();
        if (mIsReconnected) {
            stateManager.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.RECONNECTED);
        }
        else {
            stateManager.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.CONNECTED);
        }
        stateManager.getDirectCall().startStatsTimer(mIsReconnected);
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
        stateManager.getDirectCall().stopStatsTimer();
    }

    @Override
    public void onOfferReceived(DirectCallStateManager stateManager, OfferPushCommand command) {
        super.onOfferReceived(stateManager, command);

        String sdp = StringUtils.uncompress(command.getSdp());
        // The peer's offer SDP arrives compressed; it is unpacked here and handed on, so the
        // reconnecting state can go straight to an ICE restart with it.
        stateManager.changeState(new DirectCallReconnectingState(sdp));
    }

    @Override
    public void onIceDisconnected(DirectCallStateManager stateManager) {
        super.onIceDisconnected(stateManager);

        // A null SDP means no remote offer is pending, so the reconnecting state starts its timer
        // and waits instead of restarting ICE at once.
        stateManager.changeState(new DirectCallReconnectingState(null));
    }

    @Override
    public void onIceFailed(DirectCallStateManager stateManager) {
        super.onIceFailed(stateManager);

        stateManager.changeState(new DirectCallReconnectingState(null));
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
}
