/*
 * Turns local WebRTC peer-connection events into signaling requests on the owning DirectCallImpl.
 * Each request carries the subclass's peerConnectionId, and a debug line prefixed with the call's
 * tag and the subclass tag is logged first. Subclasses supply only the id and tag.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.compress
import com.sendbird.calls.internal.util.toLogFormat
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal abstract class PeerConnectionClientEventImpl(
    val directCall: DirectCallImpl
) : PeerConnectionClientEvent() {
    abstract val peerConnectionId: String?
    abstract val tag: String

    override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
        Logger.d("${directCall.tag()}[$tag] onLocalDescription() $peerConnectionId")

        // A null description skips sending. Otherwise the SDP text goes to compress, whose
        // callback gets the result; an empty or null result is dropped. isInitiator picks an offer
        // over an answer.
        sdp.description?.compress { out ->
            if (!out.isNullOrEmpty()) {
                if (isInitiator) directCall.sendOffer(out, peerConnectionId)
                else directCall.sendAnswer(out, peerConnectionId)
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        Logger.d("${directCall.tag()}[$tag] onIceCandidate(${candidate.toLogFormat()}) ${peerConnectionId}")

        directCall.sendCandidateRequest(candidate, peerConnectionId)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        Logger.d("${directCall.tag()}[$tag] onIceCandidatesRemoved(${candidates.size}) ${peerConnectionId}")

        directCall.sendRemoveCandidatesRequest(candidates, peerConnectionId)
    }
}
