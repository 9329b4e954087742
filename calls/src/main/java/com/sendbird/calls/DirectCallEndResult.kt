package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

import java.util.Locale

/**
 * Indicates the reason why a call has ended
 */
enum class DirectCallEndResult {
    /**
     * Call has not been completed
     */
    @SerializedName("none")
    NONE,

    /**
     * Callee did not answer the call
     */
    @SerializedName("no_answer")
    NO_ANSWER,

    /**
     * Caller has canceled the call
     */
    @SerializedName("canceled")
    CANCELED,

    /**
     * Callee has declined the call
     */
    @SerializedName("declined")
    DECLINED,

    /**
     * Call has been completed normally
     */
    @SerializedName("completed")
    COMPLETED,

    /**
     * Call has timed out
     */
    @SerializedName("timed_out")
    TIMED_OUT,

    /**
     * Call has been disconnected because the connection was lost
     */
    @SerializedName("connection_lost")
    CONNECTION_LOST,

    /**
     * Call has ended unexpectedly
     */
    @SerializedName("unknown")
    UNKNOWN,

    /**
     * These three have no SerializedName, so Gson maps them by constant name, e.g. "DIAL_FAILED",
     * not by a lower-case form.
     */
    DIAL_FAILED,
    ACCEPT_FAILED,
    OTHER_DEVICE_ACCEPTED;

    /**
     * Lower-cases the constant name in the root locale, e.g. TIMED_OUT gives "timed_out".
     */
    override fun toString(): String = super.toString().lowercase(Locale.ROOT)
}
