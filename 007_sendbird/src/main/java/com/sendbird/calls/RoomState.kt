package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes these as the lowercase names open and deleted.
 */
enum class RoomState {
    @SerializedName("open")
    OPEN,
    @SerializedName("deleted")
    DELETED,
}
