/*
 * Peer-connection state for a failed reconnection. Entering it only tells the client's event
 * listener, if one is set.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

internal class PeerConnectionReconnectionFailedState : PeerConnectionState() {
    override val stateName: String = this::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionReconnectionFailed()
    }

    /**
     * Leaving this state needs no cleanup, because entering it allocates nothing.
     */
    override fun onDestroy(context: PeerConnectionClient) {}
}
