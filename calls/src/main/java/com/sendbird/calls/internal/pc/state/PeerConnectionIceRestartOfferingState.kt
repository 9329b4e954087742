/*
 * Initiator side of an ICE restart: entering the state requests an offer with createOffer(true),
 * the remote answer is applied when it arrives, and an ICE connection returns the client to
 * connected.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionIceRestartOfferingState : PeerConnectionState() {
    override val stateName: String = PeerConnectionIceRestartOfferingState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnection.createOffer(true)
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setAnswer(context, sdp)
        // The state stays the same after the answer is set, and only onIceConnected moves it on.
        context.peerConnection.setRemoteDescription(sdp)
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }
}
