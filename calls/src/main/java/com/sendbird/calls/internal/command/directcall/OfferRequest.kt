/*
 * Signaling offer that carries a call's SDP and an optional peer connection id in a JSON data
 * object, which is built again on each read.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class OfferRequest(
    private val callId: String,
    private val sdp: String,
    peerConnectionId: String? = null
) : SignalingRequest(
    Constants.TYPE_OFFER, peerConnectionId
) {
    /**
     * The offer is sent without waiting for an acknowledgement.
     */
    override val isAckRequired = false

    override val dataObject: JsonObject
        get() {
            val dataObj = JsonObject()
            dataObj.addProperty("call_id", callId)
            dataObj.addProperty("sdp", sdp)
            // The optional peer connection id goes through addNullable rather than addProperty.
            dataObj.addNullable("peer_connection_id", peerConnectionId)
            return dataObj
        }
}
