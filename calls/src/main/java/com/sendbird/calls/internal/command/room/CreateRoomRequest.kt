package com.sendbird.calls.internal.command.room

import com.sendbird.calls.RoomParams
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * The room id is not yet known: POST to the bare /v1/rooms with the room type in the body, e.g.
 * {"type":"small_room_for_video"}.
 */
internal class CreateRoomRequest(private val params: RoomParams) :
    RoomRequest() {
    override val url: String = "/v1/rooms"
    override val method: HttpRequestMethod = HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply { addProperty("type", params.roomType.asString) })
}
