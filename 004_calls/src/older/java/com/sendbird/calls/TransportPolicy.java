/*
 * Maps the transport_policy strings "all" and "relay" to constants through Gson.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

enum TransportPolicy {
    @SerializedName("all")
    ALL,
    @SerializedName("relay")
    RELAY,
}
