/*
 * Holds a room's fetched custom items and affected_at value as parsed by Gson. The private setters
 * leave them null or 0L unless the JSON supplies them.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomFetchCustomItemsResponse: RoomResponse() {
    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    @SerializedName("affected_at")
    internal var affectedAt: Long = 0L
        private set
}
