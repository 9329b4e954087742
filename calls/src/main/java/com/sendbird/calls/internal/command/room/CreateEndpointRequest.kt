/*
 * Posts a participant's SDP offer with audio and video directions to create a room endpoint, and
 * names CreateEndpointResponse as the type to parse the reply into. The URL is fixed at
 * construction from roomId and participantId. The payload JSON is rebuilt with the shared
 * CommandFactory gson on each read, so it always reflects the constructor values.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CreateEndpointRequest(
    internal val roomId: String,
    internal val participantId: String,
    internal val sdp: String,
    internal val audioDirection: Direction,
    internal val videoDirection: Direction
) : RoomRequest(), Respondable<CreateEndpointResponse> {
    /**
     * Ids are inserted as-is, e.g. room r1 and participant p2 give
     * /v1/rooms/r1/participants/p2/endpoints.
     */
    override val url: String = "/v1/rooms/$roomId/participants/$participantId/endpoints"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST

    override val isSessionTokenRequired: Boolean = true

    override val responseClass: Class<CreateEndpointResponse> = CreateEndpointResponse::class.java

    /**
     * Example body: {"sdp": sdp, "audio_attr": …, "video_attr": …}. Each direction is sent as its
     * asString form, not as the enum name.
     */
    override val payload: String get() {
        val dataObj = JsonObject()
        dataObj.addProperty("sdp", sdp)
        dataObj.addProperty("audio_attr", audioDirection.asString)
        dataObj.addProperty("video_attr", videoDirection.asString)
        return CommandFactory.gson.toJson(dataObj)
    }
}
