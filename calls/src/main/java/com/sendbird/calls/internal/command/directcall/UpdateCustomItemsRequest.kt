/*
 * Builds a session-authenticated PUT request that upserts string key-value custom items on the
 * direct call identified by callId, serializing them to JSON with the shared Gson instance.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdateCustomItemsRequest(
    callId: String,
    private val customItems: Map<String, String>
) : ApiRequest, Respondable<UpdateCustomItemsResponse> {

    override val isSessionTokenRequired: Boolean = true

    override val url: String = "/v1/direct_calls/${callId}/custom_items"

    override val method: ApiRequest.HttpRequestMethod =
        ApiRequest.HttpRequestMethod.PUT

    /**
     * The body is rebuilt on each access; with an empty map the "custom_items" key is left out, so
     * the body is only {"mode":"upsert"}.
     */
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            if (customItems.isNotEmpty()) {
                this.add("custom_items", JsonObject().apply {
                    for ((key, value) in customItems) {
                        addProperty(key, value)
                    }
                })
            }
            addProperty("mode", "upsert")
        })

    /**
     * Typed to UpdateCustomItemsResponse, matching the Respondable type argument.
     */
    override val responseClass: Class<*> =
        UpdateCustomItemsResponse::class.java
}
