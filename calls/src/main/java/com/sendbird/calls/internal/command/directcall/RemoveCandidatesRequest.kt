/*
 * Signaling request that removes candidates from a call, writing each candidate through toJson
 * into a candidates array next to the call and peer connection ids.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RemoveCandidatesRequest(
    private val callId: String,
    private val candidates: List<Candidate>,
    peerConnectionId: String? = null
) : SignalingRequest(
    Constants.TYPE_REMOVE_CANDIDATE, peerConnectionId
) {
    /**
     * The request is sent without waiting for an acknowledgement.
     */
    override val isAckRequired = false

    override val dataObject: JsonObject
        get() {
            val dataObj = JsonObject()
            dataObj.addProperty("call_id", callId)
            dataObj.addProperty("peer_connection_id", peerConnectionId)
            val candidatesArray = JsonArray()
            // The array keeps the order of the list, and an empty list gives an empty array.
            candidates.forEach { candidate ->
                candidatesArray.add(candidate.toJson())
            }
            dataObj.add("candidates", candidatesArray)
            return dataObj
        }
}
