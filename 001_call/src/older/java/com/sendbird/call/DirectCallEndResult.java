/*
 * Lists the ways a direct call can end and gives Gson the wire name of each value the server
 * sends.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A class which represents the reason of end direct call.
 * <p/>
 */
public enum DirectCallEndResult {
    @SerializedName("none") NONE,
    @SerializedName("no_answer") NO_ANSWER,
    @SerializedName("canceled") CANCELED,
    @SerializedName("declined") DECLINED,
    @SerializedName("completed") COMPLETED,
    @SerializedName("timed_out") TIMED_OUT,
    @SerializedName("connection_lost") CONNECTION_LOST,
    @SerializedName("unknown") UNKNOWN,

    /**
     * These three carry no SerializedName, so Gson reads and writes them by constant name, such as
     * "ACCEPT_FAILED".
     */
    ACCEPT_FAILED,
    DIAL_FAILED,
    OTHER_DEVICE_ACCEPTED;

    /**
     * Lowercasing makes toString match the annotated wire names, e.g. TIMED_OUT gives "timed_out";
     * the call-log query builds its end_result filter from this.
     */
    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ROOT);
    }
}
