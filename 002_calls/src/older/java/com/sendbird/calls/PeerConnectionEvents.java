package com.sendbird.calls;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Peer connection events.
 */
interface PeerConnectionEvents {
    /**
     * Callback fired when local description is created and ready to be sent to other party.
     *
     * @param sdp local session description.
     */
    void onLocalDescription(boolean isOffer, SessionDescription sdp);

    /**
     * Callback fired once local Ice candidate is generated.
     */
    void onIceCandidate(IceCandidate candidate);

    /**
     * Callback fired once local ICE candidates are removed.
     */
    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    /**
     * Callback fired once connection is established (IceConnectionState is
     * CONNECTED).
     */
    void onIceConnected();

    /**
     * Callback fired once connection is closed (IceConnectionState is
     * DISCONNECTED).
     */
    void onIceDisconnected();

    /**
     * Callback fired once connection is failed (IceConnectionState is
     * FAILED).
     */
    void onIceFailed();

    /**
     * Callback fired once connection is established.
     */
    void onConnected();

    /**
     * Callback fired once connection is disconnected.
     */
    void onDisconnected();

    /**
     * Callback fired once connection is failed.
     */
    void onFailed();

    /**
     * Callback fired once peer connection is closed.
     */
    void onPeerConnectionClosed();

    /**
     * Callback fired once peer connection statistics is ready.
     */
    void onPeerConnectionStatsReady(final StatsReport[] reports);

    /**
     * Callback fired once peer connection error happened.
     */
    void onPeerConnectionError(final String description);

    /**
     * Callback fired once peer connection audio error occurred.
     */
    void onPeerConnectionAudioError(final String description);

    /**
     * Callback fired when local video settings change. It carries no arguments, so the listener
     * must read the current settings itself.
     */
    void onLocalVideoSettingsChanged();
}
