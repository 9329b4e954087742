/*
 * Describes a session-authenticated GET for one room by id, so r1 gives /v1/rooms/r1; the body is
 * getEmptyJson(), taken once at construction.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class GetRoomRequest(roomId: String) : RoomRequest() {
    override val url: String = "/v1/rooms/$roomId"
    override val method: HttpRequestMethod = HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()
}
