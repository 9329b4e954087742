/*
 * Answers an ICE restart offer from the remote side, whether it was handed in at construction or
 * arrives later, and returns to connected once ICE connects.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionIceRestartAnsweringState(
    val offer: SessionDescription?
) : PeerConnectionState() {
    override val stateName: String = PeerConnectionIceRestartAnsweringState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        // A null offer means waiting: nothing happens until a setOffer call arrives.
        offer?.also { setOffer(context, it) }
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    /**
     * Goes through this override, so every offer, from entry or later, is applied as the remote
     * description and answered.
     */
    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        // Unlike the idle state's plain call, this passes isIceRestart = true, and the answer is
        // only requested after the remote description has been set.
        context.peerConnection.setRemoteDescription(sdp, isIceRestart = true)
        context.peerConnection.createAnswer()
    }

    /**
     * There is no onIceFailed override here, so an ICE failure in this state is only logged by the
     * base class.
     */
    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }
}
