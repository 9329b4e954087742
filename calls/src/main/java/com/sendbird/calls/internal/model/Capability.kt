package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Optional features a client supports, exchanged in dial and accept. toString() gives the wire
 * value, which equals the serialized name Gson reads.
 */
internal enum class Capability {
    @SerializedName("turn_changed")
    TURN_CHANGED;

    override fun toString(): String = super.toString().lowercase()
}
