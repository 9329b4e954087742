/*
 * Base for direct-call responses received over the API or the websocket, with Gson filling
 * delivery info and the request_id echoed from the matching request.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class CallResponse(
    internal val command: String,
    internal val type: String
) : ApiResponse, WebSocketResponse {

    internal val version = 1

    // Filled in by Gson when the response is deserialized.
    @SerializedName("delivery_info")
    internal var deliveryInfo: DeliveryInfo? = null
        private set

    @SerializedName("request_id")
    override val requestId: String = ""

}
