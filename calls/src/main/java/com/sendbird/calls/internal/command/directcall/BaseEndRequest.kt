/*
 * Base for requests that end a direct call. The data object sends only the call id, an ack is
 * required, and each subclass picks the command, type and end result.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal abstract class BaseEndRequest(
    command: String,
    type: String,
    private val callId: String
) : DirectCallRequest(command, type) {
    override val isAckRequired = true

    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
        }
    }

    abstract val endResult: DirectCallEndResult
}
