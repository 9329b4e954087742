/*
 * Starting state, where the client takes its role: createOffer makes an offer and moves to
 * offering, while setOffer applies a remote offer and moves to answering.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionIdleState : PeerConnectionState() {
    override val stateName: String = PeerConnectionIdleState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun createOffer(context: PeerConnectionClient) {
        super.createOffer(context)
        // The offer is requested before the state change because the offering state's onCreate is
        // empty, so this is the only place the first offer is made.
        context.peerConnection.createOffer(false)
        context.changeState(PeerConnectionOfferingState())
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.peerConnection.setRemoteDescription(sdp)
        context.changeState(PeerConnectionAnsweringState())
    }
}
