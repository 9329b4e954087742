/*
 * Builds an answer signal carrying the call id and the SDP. It asks for no ack.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AnswerRequest(
        private val callId: String,
        private val sdp: String,
        peerConnectionId: String? = null
) : SignalingRequest(Constants.TYPE_ANSWER, peerConnectionId) {
    override val isAckRequired: Boolean = false

    internal val isResponseRequired: Boolean = false

    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("sdp", sdp)
            // Goes through addNullable, so a missing peer connection id is handled by that helper
            // rather than by addProperty.
            addNullable("peer_connection_id", peerConnectionId)
        }
    }
}
