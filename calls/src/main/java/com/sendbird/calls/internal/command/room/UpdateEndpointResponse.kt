/*
 * Gson maps the reply into the endpoint id and the answer SDP, which is read from the sdp key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class UpdateEndpointResponse(
    @SerializedName("endpoint_id") internal val endpointId: String,
    @SerializedName("sdp") internal val answerSdp: String
) : RoomResponse()
