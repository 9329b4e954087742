/*
 * Events that every peer connection state must handle: three signaling calls (create an offer,
 * apply a remote offer, apply a remote answer), three ICE outcomes, and closing, first requested
 * and then reported.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal interface PeerConnectionStateAction {
    fun createOffer(context: PeerConnectionClient)
    fun setOffer(context: PeerConnectionClient, sdp: SessionDescription)
    fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription)

    fun onIceConnected(context: PeerConnectionClient)
    fun onIceDisconnected(context: PeerConnectionClient)
    fun onIceFailed(context: PeerConnectionClient)

    fun close(context: PeerConnectionClient)
    fun onPeerConnectionClosed(context: PeerConnectionClient)
}
