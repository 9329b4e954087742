/*
 * Describes a session-authenticated DELETE that removes a participant from a room; room r1 and
 * participant p1 give /v1/rooms/r1/participants/p1, and the body is getEmptyJson(), taken once.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class ExitRoomRequest(roomId: String, participantId: String) : RoomRequest() {
    override val url: String = "/v1/rooms/$roomId/participants/$participantId"
    override val method: HttpRequestMethod = HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()
}
