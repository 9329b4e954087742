/*
 * Builds the accept request for a direct call. Its data object holds the call id, the audio and
 * video constraint flags, and the capabilities as strings, and an ack is required.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AcceptRequest(
    private val callId: String,
    private val audioConstraints: Boolean,
    private val videoConstraints: Boolean,
    private val capabilities: List<Capability>
) : DirectCallRequest(Constants.CALL, Constants.TYPE_ACCEPT) {
    override val isAckRequired = true

    /**
     * Rebuilt on each read. For example, audio true, video false and one capability give
     * {"call_id":id,"constraints":{"audio":true,"video":false},"capabilities":[capability.toString()]}.
     */
    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
            JsonObject().apply {
                addProperty("audio", audioConstraints)
                addProperty("video", videoConstraints)
            }.also { constraints ->
                add("constraints", constraints)
            }
            JsonArray().apply {
                // Each capability is sent through toString(). An empty list still adds an empty
                // capabilities array.
                capabilities.forEach { add(it.toString()) }
            }.also { capabilities ->
                add("capabilities", capabilities)
            }
        }
    }
}
