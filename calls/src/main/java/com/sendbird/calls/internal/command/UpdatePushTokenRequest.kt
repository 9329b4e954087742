/*
 * Builds a PUT request that registers a user's push token. The token type and the token go into
 * the URL path, and the device manufacturer and OS go into the JSON body. It needs the session
 * token, and its response is read as UpdatePushTokenResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.PushTokenType
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.model.PushDeviceInfo
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdatePushTokenRequest(
    userId: String, pushToken: String,
    private val pushDeviceInfo: PushDeviceInfo, pushTokenType: PushTokenType
) : ApiRequest, Respondable<UpdatePushTokenResponse> {
    /**
     * Only userId passes through urlEncodeUTF8. pushTokenType.value and pushToken are inserted
     * into the path unchanged, so the token must already be path-safe.
     */
    override val url = "/v1/users/${userId.urlEncodeUTF8()}/push/${pushTokenType.value}/$pushToken"
    override val method = HttpRequestMethod.PUT
    override val isSessionTokenRequired = true
    /**
     * Recomputed on each read, so it always reflects the pushDeviceInfo given at construction.
     */
    override val payload: String
        get() {
            val jsonObject = JsonObject()
            jsonObject.addProperty("device_manufacturer", pushDeviceInfo.deviceManufacturer)
            jsonObject.addProperty("device_os", pushDeviceInfo.deviceOs)
            jsonObject.addProperty("system_push_enabled", true) // Hard-coded
            return CommandFactory.gson.toJson(jsonObject)
        }

    override val responseClass: Class<*>
        get() = UpdatePushTokenResponse::class.java
}
