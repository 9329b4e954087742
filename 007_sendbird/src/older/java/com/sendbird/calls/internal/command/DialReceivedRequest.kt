/*
 * Builds the POST that acknowledges receipt of a dial, writing the full command envelope itself
 * instead of inheriting it from DirectCallRequest. It skips the session token and authenticates
 * with the short-lived token passed to the constructor.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

internal class DialReceivedRequest(
    callId: String,
    private val deliveryInfo: DeliveryInfo,
    shortLivedToken: String
) : ApiRequest {
    override val url: String = "/v1/action/direct_call"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = false
    override val shortLivedToken: String? = shortLivedToken
    private val callId = callId

    override val payload: String
        get() = with(JsonObject()) {
            addProperty("version", 1)
            // A fresh UUID is made on every read of payload, so two reads produce different
            // request ids.
            addProperty("request_id", UUID.randomUUID().toString())
            addProperty("cmd", Constants.CALL)
            addProperty("type", Constants.TYPE_DIAL_RCV)
            add("payload", with(JsonObject()) {
                addProperty("call_id", callId)
                // Push deliveries are reported as "fcm"
                addProperty(
                    "received_type", when (deliveryInfo.type.contains("push")) {
                        true -> "fcm"
                        else -> "null"
                    }
                )
                add(
                    "delivery_info", with(JsonObject()) {
                        addProperty("type", deliveryInfo.type)
                        this
                    }
                )
                this
            })
            CommandFactory.gson.toJson(this)
        }
}
