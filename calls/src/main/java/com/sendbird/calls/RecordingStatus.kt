package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

import java.util.Locale

/**
 * Whether a user is recording the call.
 */
enum class RecordingStatus {
    /**
     * No recording is in progress
     */
    @SerializedName("none")
    NONE,

    /**
     * A recording is in progress
     */
    @SerializedName("recording")
    RECORDING;

    /**
     * The lowercase name, the same text as its serialized name; RecordingStatusRequest sends it.
     */
    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
