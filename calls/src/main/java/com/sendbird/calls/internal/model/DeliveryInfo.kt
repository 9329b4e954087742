package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * How a command reached this client: "push", "ws" or "cmd_retrieving" (see RingingSource). type
 * stays "" when the JSON omits it.
 */
internal class DeliveryInfo(
    @SerializedName("type")
    val type: String = ""
)
