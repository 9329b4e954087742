/*
 * The reply to a custom item deletion, with the same fields as the pushed deletion notice. Gson
 * fills the remaining items, the deleted keys and affected_at, leaving null or 0L when a key is
 * missing.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomDeleteCustomItemsResponse: RoomResponse() {
    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    @SerializedName("deleted")
    internal var deletedKeys: List<String>? = null
        private set

    @SerializedName("affected_at")
    internal var affectedAt: Long = 0L
        private set
}
