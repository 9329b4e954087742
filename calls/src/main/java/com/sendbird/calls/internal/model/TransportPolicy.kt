/*
 * Transport policy whose constants serialize with Gson as "all" and "relay".
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal enum class TransportPolicy {
    @SerializedName("all") ALL,
    @SerializedName("relay") RELAY,
}
