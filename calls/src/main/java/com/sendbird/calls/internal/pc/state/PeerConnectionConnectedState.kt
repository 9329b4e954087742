/*
 * Reached once ICE connects, and entering it tells the listener that the connection is up. An ICE
 * disconnect moves to reconnecting with no offer, while a new remote offer moves to reconnecting
 * carrying that offer, which that state applies on entry.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionConnectedState : PeerConnectionState() {
    override val stateName: String = PeerConnectionConnectedState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionConnected()
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun onIceDisconnected(context: PeerConnectionClient) {
        super.onIceDisconnected(context)
        context.changeState(PeerConnectionReconnectingState(null))
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.changeState(PeerConnectionReconnectingState(sdp))
    }
}
