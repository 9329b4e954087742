/*
 * Names the two sides of a direct call for Gson and Java serialization.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class DirectCallUserRole : Serializable {
    @SerializedName("dc_caller") CALLER,
    @SerializedName("dc_callee") CALLEE;

    /**
     * Matches the Gson name, e.g. CALLER gives dc_caller.
     */
    override fun toString() = "dc_" + super.toString().lowercase()
}
