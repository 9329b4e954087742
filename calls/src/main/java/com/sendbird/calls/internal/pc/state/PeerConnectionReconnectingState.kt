package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionReconnectingState(
    val offer: SessionDescription?
) : PeerConnectionState() {
    override val stateName: String = PeerConnectionReconnectingState::class.java.simpleName

    /**
     * With a non-null offer, setOffer moves on to ICE-restart answering while still inside this
     * method.
     */
    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionReconnecting()
        offer?.also { setOffer(context, it) }
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    /**
     * The offer is not applied here; the next state sets it as the remote description.
     */
    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.changeState(PeerConnectionIceRestartAnsweringState(sdp))
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        super.onIceFailed(context)
        // Without ICE restarts the client only reports the failure. Otherwise the initiator makes a
        // restart offer, and the other side waits, reusing any held offer or a later setOffer.
        if (!context.useIceRestart) {
            context.changeState(PeerConnectionReconnectionFailedState())
        } else if (context.isInitiator) {
            context.changeState(PeerConnectionIceRestartOfferingState())
        } else {
            context.changeState(PeerConnectionIceRestartAnsweringState(offer))
        }
    }
}
