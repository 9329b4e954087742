/*
 * Declares the callbacks a peer connection client reports to its listener: local SDP, ICE
 * candidates added or removed, connection state changes, errors and local video setting changes.
 */
package com.sendbird.calls.internal.pc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Every callback defaults to a no-op, so subclasses override only the events they handle.
 */
open class PeerConnectionClientEvent {
    /**
     * Unlike PeerConnectionEvents.onLocalDescription, sdp is non-null here, so a null description
     * must be dropped before it is forwarded.
     */
    open fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) = Unit
    open fun onIceCandidate(candidate: IceCandidate) = Unit
    open fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
    open fun onPeerConnectionConnected() = Unit
    open fun onPeerConnectionReconnecting() = Unit
    open fun onPeerConnectionReconnectionFailed() = Unit
    open fun onPeerConnectionClosed() = Unit
    open fun onPeerConnectionError(description: String) = Unit
    open fun onLocalVideoSettingsChanged() = Unit
}
