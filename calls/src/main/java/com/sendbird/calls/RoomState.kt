package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes these as the lowercase names open and deleted; asString gives the same
 * names for query strings.
 */
enum class RoomState(val asString: String) {
    @SerializedName("open")
    OPEN("open"),
    @SerializedName("deleted")
    DELETED("deleted"),
}
