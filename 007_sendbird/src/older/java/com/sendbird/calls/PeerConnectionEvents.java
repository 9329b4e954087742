/*
 * Callbacks from the peer connection layer: local SDP ready, ICE candidates found or removed, ICE
 * and connection state changes, closure, stats and errors. PeerConnectionClient passes one
 * implementation through to _PeerConnectionClient.
 */
package com.sendbird.calls;

import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.RTCStats;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

interface PeerConnectionEvents {
    void onLocalDescription(boolean isInitiator, final SessionDescription sdp);

    void onIceCandidate(final IceCandidate candidate);
    void onIceCandidatesRemoved(final IceCandidate[] candidates);
    void onIceConnected();
    void onIceDisconnected();
    void onIceFailed();

    void onConnected();
    void onDisconnected();
    void onFailed();
    void onPeerConnectionClosed();
    void onPeerConnectionStatsReady(final StatsReport[] reports);
    void onPeerConnectionError(final String description);
    void onPeerConnectionAudioError(final String description);
    void onRtcStatsEvent(final Map<String, RTCStats> stats);
}
