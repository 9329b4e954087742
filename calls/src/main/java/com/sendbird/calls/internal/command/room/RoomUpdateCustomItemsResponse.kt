/*
 * Holds the reply to a custom items update, with the same three fields as
 * RoomUpdateCustomItemsPushCommand. The setters are private, so callers only read what Gson filled
 * in.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomUpdateCustomItemsResponse : RoomResponse() {
    @SerializedName("custom_items") internal var customItems: Map<String, String>? = null
        private set
    @SerializedName("updated") internal var updatedKeys: List<String>? = null
        private set
    @SerializedName("affected_at") internal var affectedAt: Long = 0L
        private set
}
