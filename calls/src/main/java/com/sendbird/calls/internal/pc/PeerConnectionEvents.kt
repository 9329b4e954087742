package com.sendbird.calls.internal.pc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport

/**
 * Peer connection events
 */
interface PeerConnectionEvents {
    /**
     * Callback fired with the local SDP
     */
    fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription?)

    /**
     * Callback fired with an ICE candidate
     */
    fun onIceCandidate(candidate: IceCandidate)

    /**
     * Callback fired once ICE candidates are removed
     */
    fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)

    /**
     * These report ICE state changes. The peer connection's overall state comes through
     * onConnected, onDisconnected and onFailed.
     */
    fun onIceConnected()
    fun onIceDisconnected()
    fun onIceFailed()
    fun onConnected()
    fun onDisconnected()
    fun onFailed()
    fun onPeerConnectionClosed()
    fun onPeerConnectionStatsReady(reports: Array<StatsReport>)
    fun onPeerConnectionError(description: String)
    /**
     * Audio failures are reported apart from onPeerConnectionError.
     */
    fun onPeerConnectionAudioError(description: String)
    fun onLocalVideoSettingsChanged()
}
