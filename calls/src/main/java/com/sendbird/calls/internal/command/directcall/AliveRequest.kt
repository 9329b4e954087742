/*
 * Builds a DirectCallRequest with command SGNL and type TYPE_ALIVE for a single call, and supplies
 * its data through the dataObject override.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AliveRequest(
    private val callId: String
) : DirectCallRequest(Constants.SGNL, Constants.TYPE_ALIVE) {
    /**
     * No acknowledgement is awaited. The payload holds only the call id.
     */
    override val isAckRequired = false

    /**
     * A fresh JsonObject is built on each read from the callId given at construction.
     */
    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
        }
    }
}
