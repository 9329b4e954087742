/*
 * Holds the reply to a custom-items update, read from the JSON field names; other code can only
 * read it.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class UpdateCustomItemsResponse : ApiResponse {

    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    @SerializedName("updated")
    internal var updatedKeys: List<String>? = null
        private set

    /**
     * Stays 0 when the reply lacks affected_at.
     */
    @SerializedName("affected_at")
    internal var affectedAt: Long = 0
        private set

}
