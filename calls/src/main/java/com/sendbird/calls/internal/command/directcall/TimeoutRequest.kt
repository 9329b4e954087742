/*
 * Builds the CALL timeout request for a call, reusing the base end request and adding the reason
 * for the timeout.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class TimeoutRequest(
    callId: String,
    private val reason: Reason
) : BaseEndRequest(Constants.CALL, Constants.TYPE_TIMEOUT, callId) {

    override val endResult: DirectCallEndResult = DirectCallEndResult.TIMED_OUT

    override val dataObject: JsonObject
        get() = super.dataObject.apply {
            // The reason is sent in lower case, so OFFER_NOT_RECEIVED becomes
            // "offer_not_received".
            addProperty("reason", reason.toString().lowercase())
        }

    enum class Reason {
        ANSWER_NOT_RECEIVED,
        OFFER_NOT_RECEIVED,
        WEBRTC_NOT_CONNECTED
    }
}
