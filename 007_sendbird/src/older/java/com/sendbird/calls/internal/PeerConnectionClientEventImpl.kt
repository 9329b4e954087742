/*
 * Forwards peer connection events to the owning DirectCall as signaling requests. Each request is
 * tagged with peerConnectionId, and each log line carries tag; subclasses supply both values. A
 * local description is compressed first and then sent as an offer when this side initiated, or as
 * an answer otherwise. ICE candidate additions and removals are passed straight through.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.DirectCall
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.compress
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal abstract class PeerConnectionClientEventImpl(val directCall: DirectCall): PeerConnectionClientEvent() {
    abstract val peerConnectionId: String?
    abstract val tag: String

    override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
        Logger.d("${directCall.tag()}[$tag] onLocalDescription() $peerConnectionId")
        // A null description skips compress entirely, and a null or empty compressed result sends
        // nothing.
        sdp.description?.compress { description ->
            if (!description.isNullOrEmpty()) {
                if (isInitiator) {
                    directCall.sendOfferRequest(description, peerConnectionId)
                } else {
                    directCall.sendAnswerRequest(description, peerConnectionId)
                }
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        Logger.d("${directCall.tag()}[$tag] onIceCandidate($candidate) $peerConnectionId")
        directCall.sendCandidateRequest(candidate, peerConnectionId)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        Logger.d("${directCall.tag()}[$tag] onIceCandidatesRemoved(${candidates.size}) $peerConnectionId")
        directCall.sendRemoveCandidatesRequest(candidates, peerConnectionId)
    }
}
