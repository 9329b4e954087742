/*
 * Abstract base for direct-call replies that serve as both API and WebSocket responses, carrying a
 * command and type plus a request id and delivery info read from JSON.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class DirectCallResponse(
    internal val command: String,
    internal val type: String
) : ApiResponse, WebSocketResponse {
    internal val version = 1

    @SerializedName("request_id")
    override val requestId = ""

    @SerializedName("delivery_info")
    internal var deliveryInfo: DeliveryInfo? = null
        private set
}
