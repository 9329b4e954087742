package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The custom items of a call as of affectedAt (ms). customItems stays null and affectedAt 0 when
 * absent.
 */
internal class CustomItemSnapshot {
    @SerializedName("custom_items")
    var customItems: Map<String, String>? = null
        private set

    @SerializedName("affected_at")
    var affectedAt: Long = 0
        private set
}
