/*
 * Sends a call's video on/off state as a COMM command with the call id and flag, and asks for no
 * acknowledgement.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class VideoStatusRequest(private val callId: String, private val isEnabled: Boolean)
    : DirectCallRequest(COMM, TYPE_VIDEO) {

    override var isAckRequired = false

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("is_enabled", isEnabled)
        }

}
