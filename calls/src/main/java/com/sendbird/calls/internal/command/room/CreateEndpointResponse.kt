/*
 * Carries the reply to endpoint creation: the new endpoint's id from endpoint_id and the answer
 * SDP from sdp.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CreateEndpointResponse(
    @SerializedName("endpoint_id") internal val endpointId: String,
    @SerializedName("sdp") internal val answerSdp: String
) : RoomResponse()
