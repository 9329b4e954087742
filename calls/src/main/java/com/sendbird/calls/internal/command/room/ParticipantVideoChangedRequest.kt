/*
 * Describes a session-authenticated PUT that turns a participant's video on or off at
 * /v1/rooms/{roomId}/participants/{participantId}/video.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class ParticipantVideoChangedRequest(roomId: String, participantId: String, val on: Boolean) :
    RoomRequest() {
    override val url: String = "/v1/rooms/$roomId/participants/$participantId/video"
    override val method: HttpRequestMethod = HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * Unlike url, which is fixed at construction, this is rebuilt from on at each read; on = true
     * serializes to {"on":true} through CommandFactory.gson.
     */
    override val payload: String
        get() {
            return JsonObject().also { jsonObject ->
                jsonObject.addProperty("on", on)
            }.let { jsonObject ->
                CommandFactory.gson.toJson(jsonObject)
            }
        }
}
