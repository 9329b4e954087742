/*
 * Carries TURN server URLs, login and transport policy, with Gson mapping snake_case JSON keys
 * onto the fields.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class TurnCredential(
    @SerializedName("turn_urls")
    val turnUrls: List<String>,
    @SerializedName("username")
    val userName: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("transport_policy")
    val transportPolicy: TransportPolicy = TransportPolicy.ALL
)
