/*
 * Builds the authenticated DELETE call that removes custom items from one direct call, sending the
 * chosen keys as a JSON body serialized with the shared CommandFactory Gson.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class DeleteCustomItemsRequest(
    callId: String,
    private val customItemKeys: Set<String>?
) : ApiRequest {
    override val url: String = "/v1/direct_calls/$callId/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true

    override val payload: String
        get() = with(JsonObject()) {
            // A null or empty key set leaves the body as {}, while keys {"a","b"} give
            // {"keys":["a","b"]}.
            customItemKeys?.run {
                if (!isNullOrEmpty()) {
                    val customItemsKeysArray = JsonArray()
                    forEach { customItemsKeysArray.add(it) }
                    add("keys", customItemsKeysArray)
                }
            }
            CommandFactory.gson.toJson(this)
        }
}
