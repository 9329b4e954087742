package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RegisterPushTokenRequest(
    userId: String,
    private val pushToken: String,
    private val isUnique: Boolean
) : ApiRequest {
    /**
     * userId is passed through urlEncodeUTF8 before it joins the path, so pass the raw id.
     */
    override val url = "/v1/users/" + userId.urlEncodeUTF8() + "/push/fcm_voip"
    override val method = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired = true

    /**
     * Serialized again on each read, e.g. {"token":"abc","is_unique":true}.
     */
    override val payload: String
        get() {
            val obj = JsonObject().apply {
                addProperty("token", pushToken)
                addProperty("is_unique", isUnique)
            }
            return CommandFactory.gson.toJson(obj)
        }
}
