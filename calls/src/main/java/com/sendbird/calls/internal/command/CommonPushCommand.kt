package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Base for pushes that belong to no call or room.
 */
internal abstract class CommonPushCommand(
    internal val command: String,
    internal val type: String
) : FcmPushCommand, WebSocketPushCommand {

    /**
     * Stays "" when the push has no message id.
     */
    @SerializedName("message_id")
    override val messageId: String = ""
}
