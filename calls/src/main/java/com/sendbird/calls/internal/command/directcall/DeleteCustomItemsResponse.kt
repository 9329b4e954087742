package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DeleteCustomItemsResponse : ApiResponse {
    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    @SerializedName("deleted")
    internal var deletedKeys: List<String>? = null
        private set

    @SerializedName("affected_at")
    internal var affectedAt: Long = 0
        private set
}
