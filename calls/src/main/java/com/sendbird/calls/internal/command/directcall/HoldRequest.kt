/*
 * Sends a hold or unhold command for one call and requires an ack. Each read of dataObject builds
 * a new object with the call id, the requested hold state and the was_relayed flag.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class HoldRequest(
    private val callId: String,
    private val isOnHold: Boolean,
    private val wasRelayed: Boolean,
) : DirectCallRequest(Constants.CALL, Constants.TYPE_HOLD) {
    override val isAckRequired: Boolean = true

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            // True asks to put the call on hold, and false asks to release it.
            addProperty("is_on_hold", isOnHold)
            addProperty("was_relayed", wasRelayed)
        }
}
