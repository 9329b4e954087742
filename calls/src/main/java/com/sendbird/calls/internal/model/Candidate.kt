/*
 * Holds one ICE candidate string with the media line index and media id it belongs to. Gson maps
 * it through the snake_case names, and toJson writes the same three keys back out.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class Candidate(
    @SerializedName("sdp") internal val sdp: String,
    @SerializedName("sdp_mline_index") internal val sdpMLineIndex: Int,
    @SerializedName("sdp_mid") internal val sdpMid: String
) {
    internal fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.addProperty("sdp", sdp)
        obj.addProperty("sdp_mline_index", sdpMLineIndex)
        obj.addProperty("sdp_mid", sdpMid)
        return obj
    }
}
