/*
 * Holds the Gson-parsed reply to a custom item deletion; private setters leave filling to
 * deserialization, and affectedAt stays 0 when omitted.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DeleteCustomItemsResponse : ApiResponse {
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
