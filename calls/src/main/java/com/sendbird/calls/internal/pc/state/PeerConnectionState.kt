/*
 * Base class for the peer connection states. Subclasses switch states through context.changeState
 * and override only the events they react to. Each default here only logs the event with the state
 * name and the role, so any event a state does not override is ignored. close is the one
 * exception: it moves any state to closed.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

internal abstract class PeerConnectionState : PeerConnectionStateAction {
    /**
     * Used only as the log prefix below, and each subclass sets it to its own simple class name.
     */
    abstract val stateName: String

    abstract fun onCreate(context: PeerConnectionClient)

    abstract fun onDestroy(context: PeerConnectionClient)

    /**
     * Subclass overrides call super first, so this log line comes before any state change they
     * make.
     */
    override fun createOffer(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] createOffer()")
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] setOffer()")
    }

    override fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] setAnswer()")
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] onIceConnected()")
    }

    override fun onIceDisconnected(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] onIceDisconnected()")
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] onIceFailed()")
    }

    override fun close(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] close()")
        // No subclass overrides this, so a close from any state ends in the closed state, whose
        // onCreate closes the peer connection.
        context.changeState(PeerConnectionClosedState())
    }

    override fun onPeerConnectionClosed(context: PeerConnectionClient) {
        Logger.d("[$stateName][isInitiator: ${context.isInitiator}] onPeerConnectionClosed()")
    }
}
