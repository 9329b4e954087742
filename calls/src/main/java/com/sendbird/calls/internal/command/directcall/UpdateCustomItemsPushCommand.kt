/*
 * Carries a custom-items update for a direct call under COMM. It holds the item map, the names of
 * the keys that changed and the affected_at value.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants.COMM
import com.sendbird.calls.internal.command.Constants.TYPE_CUSTOM_ITEMS_UPDATE
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Only deserialization sets these fields; each stays null or 0 when its key is absent.
 */
internal class UpdateCustomItemsPushCommand : DirectCallPushCommand(COMM, TYPE_CUSTOM_ITEMS_UPDATE) {

    /**
     * Key-value pairs exactly as sent under custom_items.
     */
    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    /**
     * Read from the JSON key updated, not updated_keys.
     */
    @SerializedName("updated")
    internal var updatedKeys: List<String>? = null
        private set

    /**
     * Kept as the raw Long from the message, with no unit conversion.
     */
    @SerializedName("affected_at")
    internal var affectedAt: Long = 0
        private set

}
