/*
 * Serializable user record whose fields are mapped to snake_case JSON keys through Gson
 * SerializedName annotations.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Open, so other classes may extend it; only userId and isActive are non-nullable.
 */
open class User(
    @SerializedName("user_id")
    val userId: String,

    @SerializedName("nickname")
    val nickname: String?,

    @SerializedName("profile_url")
    val profileUrl: String?,

    @SerializedName("metadata")
    val metaData: Map<String, String>?,

    @SerializedName("is_active")
    val isActive: Boolean
): Serializable
