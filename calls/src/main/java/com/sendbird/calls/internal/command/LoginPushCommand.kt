/*
 * Login result pushed over the WebSocket, with an empty message id and type and result strings
 * that only the class itself can set.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class LoginPushCommand : WebSocketPushCommand {
    override val messageId = ""

    @SerializedName("type")
    var type: String? = null
        private set

    @SerializedName("result")
    var result: String? = null
        private set
}
