/*
 * Sends a DELETE for the custom items of a direct call, naming the keys to remove in a JSON body;
 * the reply maps to DeleteCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class DeleteCustomItemsRequest(
    callId: String,
    private val customItemKeys: Set<String>?
) : ApiRequest,
    Respondable<DeleteCustomItemsResponse> {
    /**
     * callId goes into the path unescaped and is fixed when the request is built.
     */
    override val url: String = "/v1/direct_calls/${callId}/custom_items"
    override val method: HttpRequestMethod = HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true

    override val payload: String get() {
        return JsonObject().apply {
            // A null or empty key set leaves the body as "{}" with no keys field.
            if (customItemKeys != null) {
                if (customItemKeys.isNotEmpty()) {
                    val keysArray = JsonArray().apply {
                        // Keys are added in the set's iteration order, so {"x", "y"} gives
                        // {"keys":["x","y"]}.
                        customItemKeys.forEach { add(it) }
                    }
                    add("keys", keysArray)
                }
            }
        }.let { CommandFactory.gson.toJson(it) }
    }

    override val responseClass: Class<*> get() {
        return DeleteCustomItemsResponse::class.java
    }

}
