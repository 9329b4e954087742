/*
 * Defines the two direct-call roles, whose Gson names and toString output are the same strings,
 * "dc_caller" and "dc_callee".
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public enum DirectCallUserRole implements Serializable {
    @SerializedName("dc_caller")
    CALLER,

    @SerializedName("dc_callee")
    CALLEE;

    @Override
    public String toString() {
        // Locale.ROOT makes the lowercasing ignore the device locale, so CALLER always becomes
        // "dc_caller".
        return "dc_" + super.toString().toLowerCase(Locale.ROOT);
    }
}
