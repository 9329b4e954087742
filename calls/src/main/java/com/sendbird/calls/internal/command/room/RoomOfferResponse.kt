/*
 * Holds the server's endpoint id and answer SDP, read from the JSON keys endpoint_id and sdp.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomOfferResponse(
    @SerializedName("endpoint_id") internal val endpointId: String,
    @SerializedName("sdp") internal val answerSdp: String
) : RoomResponse()
