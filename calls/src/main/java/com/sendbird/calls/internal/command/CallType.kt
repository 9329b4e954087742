/*
 * Lists the call kinds, which Gson serializes under each annotation's name.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

enum class CallType {
    @SerializedName("direct_call") DIRECT_CALL,
    @SerializedName("room") ROOM
}
