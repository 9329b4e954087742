/*
 * Waits for a dropped media connection to come back, announcing RECONNECTING and allowing 30
 * seconds. ICE connecting again returns the call to connected, flagged as a reconnection. An end
 * from either side, a connection-lost notice from the server or the timer running out moves the
 * call to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallReconnectingState extends DirectCallState {

    DirectCallReconnectingState() {
        // 30000 ms, half the base default of 60000 ms.
        setTimerDelay(30000);
    }

    @NonNull
    String getStateName() {
        return DirectCallReconnectingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.startStateTimer(getTimerDelay());
        call.dispatchEvent(DirectCall.DirectCallEventType.RECONNECTING);
    }

    @Override
    void onDestroy(DirectCall call) {
        call.stopStateTimer();
    }

    @Override
    void onIceConnected(DirectCall call) {
        super.onIceConnected(call);
        call.changeState(new DirectCallConnectedState(true));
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
    void onEndReceived(DirectCall call) {
        super.onEndReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onConnectionLostReceived(DirectCall call) {
        super.onConnectionLostReceived(call);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void timeout(DirectCall call) {
        super.timeout(call);
        // Only the local timeout tells the server the connection was lost; a connection-lost
        // notice from the server just closes.
        call.sendConnectionLostRequest();
        call.changeState(new DirectCallClosingState());
    }
}
