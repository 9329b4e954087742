/*
 * Base for direct call pushes that can arrive through both FCM and the WebSocket; subclasses fix
 * command and type, while Gson fills the call id, message id and delivery info.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class DirectCallPushCommand(
    internal val command: String,
    internal val type: String
) : FcmPushCommand, WebSocketPushCommand {
    internal val version: Int = 1

    @SerializedName("delivery_info")
    internal var deliveryInfo: DeliveryInfo? = null
        private set

    @SerializedName("call_id")
    internal var callId: String = ""

    @SerializedName("message_id")
    override val messageId: String = ""
}
