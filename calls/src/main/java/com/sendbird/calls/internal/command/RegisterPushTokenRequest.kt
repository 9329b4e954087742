/*
 * Builds an authenticated POST request that registers a device push token for a user. The URL path
 * joins the encoded user id with the token type's value. The JSON body carries the token, the
 * uniqueness flag, and the device manufacturer and OS taken from PushDeviceInfo.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.PushTokenType
import com.sendbird.calls.internal.model.PushDeviceInfo
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RegisterPushTokenRequest(
    userId: String,
    private val pushToken: String,
    private val isUnique: Boolean,
    private val pushDeviceInfo: PushDeviceInfo,
    pushTokenType: PushTokenType
) : ApiRequest {
    /**
     * userId is passed through urlEncodeUTF8 before it joins the path, so pass the raw id.
     */
    override val url = "/v1/users/" + userId.urlEncodeUTF8() + "/push/" + pushTokenType.value
    override val method = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired = true

    /**
     * Serialized again on each read, e.g. {"token":"abc","is_unique":true,"device_manufacturer":...,
     * "device_os":...}.
     */
    override val payload: String
        get() {
            val obj = JsonObject().apply {
                addProperty("token", pushToken)
                // is_unique is written as a JSON boolean, not as a string.
                addProperty("is_unique", isUnique)
                addProperty("device_manufacturer", pushDeviceInfo.deviceManufacturer)
                addProperty("device_os", pushDeviceInfo.deviceOs)
            }
            // Serialization goes through the shared CommandFactory.gson instance.
            return CommandFactory.gson.toJson(obj)
        }
}
