/*
 * Live-call state: on entry, it dispatches CONNECTED. A local or unknown end sends the matching
 * request and moves to Closing. Packet loss sends a connection-lost request and closes, and a
 * received end or connection-lost closes without sending anything.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallConnectedState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallConnectedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.dispatchEvent(DirectCall.DirectCallEventType.CONNECTED);
    }

    @Override
    void onDestroy(DirectCall call) {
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
    void onPacketLost(DirectCall call) {
        super.onPacketLost(call);
        // The side that detects the loss reports it with PEER_STREAM_LOST; a peer that receives
        // the report closes without sending.
        call.sendConnectionLostRequest(ConnectionLostRequest.Reason.PEER_STREAM_LOST);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onConnectionLostReceived(DirectCall call) {
        super.onConnectionLostReceived(call);
        call.changeState(new DirectCallClosingState());
    }
}
