/*
 * Builds a direct-call command that reports whether video is enabled for a call, sent under the
 * COMM and TYPE_VIDEO constants with acknowledgement turned off.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class VideoStatusRequest(
        private val callId: String,
        private val isEnabled: Boolean
) : DirectCallRequest(Constants.COMM, Constants.TYPE_VIDEO) {

    override var isAckRequired: Boolean = false

    /**
     * Rebuilt on every read from the two constructor values, e.g.
     * {"call_id":"c1","is_enabled":true}.
     */
    override val dataObject: JsonObject get() {
        val dataObj = JsonObject()
        dataObj.addProperty("call_id", callId)
        dataObj.addProperty("is_enabled", isEnabled)
        return dataObj
    }
}
