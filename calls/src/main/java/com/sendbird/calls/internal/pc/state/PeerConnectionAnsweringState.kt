/*
 * Answers a remote offer that the idle state has already applied: entering the state starts
 * creating the answer, and ICE then moves the client on, to connected when it connects or to
 * closed when it fails.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

internal class PeerConnectionAnsweringState : PeerConnectionState() {
    override val stateName: String = PeerConnectionAnsweringState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnection.createAnswer()
    }

    override fun onDestroy(context: PeerConnectionClient) {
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
