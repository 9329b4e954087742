/*
 * Builds the POST body that acknowledges a dial was received for one call. It authenticates with a
 * short-lived token instead of the session token. Each read of payload creates a new JSON tree,
 * with call id, received type and delivery type nested under "payload".
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

internal class DialReceivedRequest(
    private val callId: String,
    private val deliveryInfo: DeliveryInfo,
    override val shortLivedToken: String,
) : ApiRequest {
    override val url: String = "/v1/action/direct_call"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST

    /**
     * The session token is not needed because the request carries shortLivedToken instead.
     */
    override val isSessionTokenRequired: Boolean = false

    override val payload: String
        get() {
            val obj = JsonObject().apply {
                addProperty("version", 1)
                // A random id is generated on every read, so two reads of payload never share a
                // request_id.
                addProperty("request_id", UUID.randomUUID().toString())
                addProperty("cmd", Constants.CALL)
                addProperty("type", Constants.TYPE_DIAL_RCV)
            }
            val dataObj = JsonObject().apply {
                addProperty("call_id", callId)
                // A delivery type containing "push" maps to "fcm". Every other type sends the
                // literal string "null", not a JSON null.
                addProperty("received_type", if (deliveryInfo.type.contains("push")) "fcm" else "null")
            }
            // The delivery type appears twice: mapped into received_type above, and unchanged
            // inside delivery_info as {"type": ...}.
            JsonObject().apply {
                addProperty("type", deliveryInfo.type)
            }.also {
                dataObj.add("delivery_info", it)
            }
            obj.add("payload", dataObj)
            return CommandFactory.gson.toJson(obj)
        }
}
