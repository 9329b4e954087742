package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

/**
 * Takes no arguments because the room id is not yet known: POST to the bare /v1/rooms with an
 * empty JSON body.
 */
internal class CreateRoomRequest :
    RoomRequest() {
    override val url: String = "/v1/rooms"
    override val method: HttpRequestMethod = HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()
}
