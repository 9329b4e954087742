/*
 * Carries a pushed change to a room's custom items: the items, the keys that were updated and the
 * affected_at time. Gson fills these fields from the JSON, and their private setters leave them
 * read-only to callers.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomUpdateCustomItemsPushCommand : RoomPushCommand() {
    @SerializedName("custom_items") internal var customItems: Map<String, String>? = null
        private set
    @SerializedName("updated") internal var updatedKeys: List<String>? = null
        private set
    @SerializedName("affected_at") internal var affectedAt: Long = 0L
        private set
}
