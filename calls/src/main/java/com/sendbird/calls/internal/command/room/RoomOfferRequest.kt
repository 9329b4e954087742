/*
 * Sends a local SDP offer to open a new endpoint for a participant in a room, with flags for the
 * media direction and for whether audio and video start enabled. The path ends at the
 * participant's endpoints collection, since no endpoint id exists yet.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomOfferRequest(
    internal val roomId: String,
    internal val participantId: String,
    internal val sdp: String,
    internal val audioEnabled: Boolean,
    internal val videoEnabled: Boolean,
    internal val isSendOnly: Boolean
) : RoomRequest() {
    override val url: String =
        "/v1/rooms/${roomId}/participants/$participantId/endpoints"

    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST

    override val payload: String
        get() {
            val dataObj = JsonObject()
            dataObj.addProperty("sdp", sdp)
            // Only two direction values exist, so any request that is not send-only is labelled
            // recv.
            dataObj.addProperty("type", if (isSendOnly) "send" else "recv")
            dataObj.addProperty("audio_enabled", audioEnabled)
            dataObj.addProperty("video_enabled", videoEnabled)
            return CommandFactory.gson.toJson(dataObj)
        }

    override val isSessionTokenRequired: Boolean = true
}
