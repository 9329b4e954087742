/*
 * Builds the request sent when a call times out; it reports TIMED_OUT and adds the timeout reason
 * to the data from BaseEndRequest.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class TimeoutRequest internal constructor(callId: String, private val reason: Reason)
    : BaseEndRequest(CALL, TYPE_TIMEOUT, callId) {

    enum class Reason {
        ANSWER_NOT_RECEIVED,
        OFFER_NOT_RECEIVED,
        WEBRTC_NOT_CONNECTED
    }

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT

    override val dataObject: JsonObject
        get() = super.dataObject.apply {
            // The enum name is lowercased, so ANSWER_NOT_RECEIVED is sent as
            // "answer_not_received".
            addProperty("reason", reason.toString().lowercase())
        }
}
