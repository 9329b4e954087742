/*
 * Describes a session-authenticated POST to a participant's alive path in a room; room r1 and
 * participant p1 give /v1/rooms/r1/participants/p1/alive, and the body is getEmptyJson(), taken
 * once.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class RoomAliveRequest(roomId: String, participantId: String) : RoomRequest() {
    override val url: String = "/v1/rooms/$roomId/participants/$participantId/alive"
    override val method: HttpRequestMethod = HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()
}
