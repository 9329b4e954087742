/*
 * Builds a POST to the push delivery endpoint that reports a received push by its tracking id, the
 * device push token and a session key. Its response is read as PushAckResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class PushAckRequest(
        private val pushTrackingId: String,
        private val pushToken: String,
        private val sessionKey: String,
        override val shortLivedToken: String
) : ApiRequest, Respondable<PushAckResponse> {
    override val url = "/v1/sdk/push_delivery"
    override val method = HttpRequestMethod.POST
    /**
     * False because this request carries the shortLivedToken passed to the constructor instead of
     * the session token.
     */
    override val isSessionTokenRequired = false
    /**
     * Rebuilt on every read and serialized with the shared gson instance from CommandFactory.
     */
    override val payload: String
        get() {
            val jsonObject = JsonObject()
            jsonObject.addProperty("push_tracking_id", pushTrackingId)
            jsonObject.addProperty("token", pushToken)
            jsonObject.addProperty("session_key", sessionKey)
            return CommandFactory.gson.toJson(jsonObject)
        }

    override val responseClass: Class<*>
        get() = PushAckResponse::class.java
}
