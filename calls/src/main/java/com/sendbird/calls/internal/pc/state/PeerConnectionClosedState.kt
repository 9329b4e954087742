/*
 * Final state: entering it closes the peer connection, and when the connection reports that it has
 * closed, the client's event listener, if one is set, is told.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

internal class PeerConnectionClosedState : PeerConnectionState() {
    override val stateName: String = PeerConnectionClosedState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnection.close()
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun onPeerConnectionClosed(context: PeerConnectionClient) {
        super.onPeerConnectionClosed(context)

        context.peerConnectionClientEvent?.onPeerConnectionClosed()
    }
}
