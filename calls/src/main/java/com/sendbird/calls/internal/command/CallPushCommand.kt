/*
 * Base for call push messages that arrive over both FCM and the websocket, holding the command and
 * type plus fields Gson fills from the push JSON.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class CallPushCommand(
    internal val command: String,
    internal val type: String
) : FcmPushCommand, WebSocketPushCommand {

    internal val version = 1

    // Filled in by Gson when the push is deserialized.
    @SerializedName("delivery_info")
    internal var deliveryInfo: DeliveryInfo? = null
        private set

    /**
     * Stays empty unless the JSON carries call_id.
     */
    @SerializedName("call_id")
    internal var callId = ""

    @SerializedName("message_id")
    override val messageId: String = ""

}
