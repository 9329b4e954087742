/*
 * Builds the PUT request that upserts a room's custom items, and its reply is read as
 * RoomUpdateCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomUpdateCustomItemsRequest(callId: String, private val customItems: Map<String, String>) :
    RoomRequest(), Respondable<RoomUpdateCustomItemsResponse> {
    override val isSessionTokenRequired get() = true
    /**
     * The callId value fills the room segment of the path.
     */
    override val url: String = "/v1/rooms/$callId/custom_items"
    override val method: ApiRequest.HttpRequestMethod get() = ApiRequest.HttpRequestMethod.PUT

    override val payload: String get() {
        val jsonObject = JsonObject()

        // For {"a":"1"} the body is {"custom_items":{"a":"1"},"mode":"upsert"}. An empty map sends
        // only {"mode":"upsert"} and leaves out the custom_items key.
        if (customItems.isNotEmpty()) {
            val customItemsObject = JsonObject()
            customItems.forEach { (key, value) ->
                customItemsObject.addProperty(key, value)
            }
            jsonObject.add("custom_items", customItemsObject)
        }

        // The mode is upsert on every request, whatever the map holds.
        jsonObject.addProperty("mode", "upsert")
        return CommandFactory.gson.toJson(jsonObject)
    }

    override val responseClass: Class<*> get() = RoomUpdateCustomItemsResponse::class.java
}
