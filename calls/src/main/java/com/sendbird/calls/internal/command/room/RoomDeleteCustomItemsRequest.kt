/*
 * Removes custom items from a room with an authenticated DELETE whose JSON body lists the keys to
 * drop, and maps the reply to RoomDeleteCustomItemsResponse. The constructor parameter callId is
 * placed where the room id goes in the URL.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomDeleteCustomItemsRequest(
    callId: String,
    private val customItemKeys: Set<String>?
) : RoomRequest(), Respondable<RoomDeleteCustomItemsResponse> {
    override val url: String = "/v1/rooms/$callId/custom_items"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE

    override val isSessionTokenRequired: Boolean = true

    override val responseClass: Class<RoomDeleteCustomItemsResponse> = RoomDeleteCustomItemsResponse::class.java

    override val payload: String get() {
        return CommandFactory.gson.toJson(JsonObject().apply {
            // A null or empty set leaves out the keys field, so the body is {}. The keys a and b
            // give {"keys":["a","b"]}, in the set's iteration order.
            if (!customItemKeys.isNullOrEmpty()) {
                val customItemsKeysArray = JsonArray()
                customItemKeys.forEach { customItemsKeysArray.add(it) }
                add("keys", customItemsKeysArray)
            }
        })
    }
}
