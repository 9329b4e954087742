/*
 * Error reply read from JSON that serves as both a WebSocket and an API response; the constructor
 * defaults code to -1 and message to an empty string.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ErrorResponse(
    @SerializedName("request_id")
    override val requestId: String = "",

    @SerializedName("code")
    val code: Int = -1,

    @SerializedName("message")
    val message: String? = ""
) : WebSocketResponse, ApiResponse {
    @SerializedName("type")
    var type: String? = null
        private set
}
