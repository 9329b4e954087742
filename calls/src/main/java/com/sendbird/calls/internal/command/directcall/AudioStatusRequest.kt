/*
 * Sends the audio state of a call: the call id and whether audio is enabled, under the COMM
 * command. No ack is required.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AudioStatusRequest(
    private val callId: String,
    private val isEnabled: Boolean
) : DirectCallRequest(Constants.COMM, Constants.TYPE_AUDIO) {
    override val isAckRequired = false

    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("is_enabled", isEnabled)
        }
    }
}
