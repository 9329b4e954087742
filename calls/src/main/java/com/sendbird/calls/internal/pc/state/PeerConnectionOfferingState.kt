/*
 * Waits for the answer to the offer made in the idle state and applies it as the remote
 * description. It then moves to connected when ICE connects, or to closed when ICE fails.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionOfferingState : PeerConnectionState() {
    override val stateName: String = PeerConnectionOfferingState::class.java.simpleName

    /**
     * Left empty because the idle state already called createOffer before switching here.
     */
    override fun onCreate(context: PeerConnectionClient) {
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setAnswer(context, sdp)
        context.peerConnection.setRemoteDescription(sdp)
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        super.onIceFailed(context)
        context.changeState(PeerConnectionClosedState())
    }
}
