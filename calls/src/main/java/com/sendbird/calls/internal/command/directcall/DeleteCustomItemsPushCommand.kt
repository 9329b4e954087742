package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DeleteCustomItemsPushCommand :
    DirectCallPushCommand(Constants.COMM, Constants.TYPE_CUSTOM_ITEMS_DELETE) {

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
