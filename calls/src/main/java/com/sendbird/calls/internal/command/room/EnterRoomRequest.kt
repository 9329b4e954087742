/*
 * Builds the POST that enters the local user into a room. It goes to the room's participants
 * collection and sends the starting audio and video states plus the kickSiblings flag as JSON.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * The three flags are internal vals, readable elsewhere in the module, while roomId is used only
 * to build url.
 */
internal class EnterRoomRequest(roomId: String, internal val isAudioOn: Boolean, internal val isVideoOn: Boolean,
                                internal val kickSiblings: Boolean) :
    RoomRequest() {
    override val url: String = "/v1/rooms/$roomId/participants"
    override val method: HttpRequestMethod = HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * Built again on every read, e.g. audio on and video off gives
     * {"is_audio_on":true,"is_video_on":false,"kick_siblings":false}.
     */
    override val payload: String
        get() {
            return JsonObject().also { jsonObject ->
                jsonObject.addProperty("is_audio_on", isAudioOn)
                jsonObject.addProperty("is_video_on", isVideoOn)
                // The kickSiblings flag goes out under the key kick_siblings exactly as passed;
                // nothing here checks or changes it.
                jsonObject.addProperty("kick_siblings", kickSiblings)
            }.let { CommandFactory.gson.toJson(it) }
        }
}
