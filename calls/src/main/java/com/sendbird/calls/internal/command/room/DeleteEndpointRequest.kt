/*
 * Describes a session-authenticated DELETE that removes one endpoint of a room participant; the
 * body is getEmptyJson(), taken once at construction.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class DeleteEndpointRequest(roomId: String, participantId: String, endpointId: String) :
    RoomRequest() {
    /**
     * For example, ids r1, p1 and e1 give /v1/rooms/r1/participants/p1/endpoints/e1.
     */
    override val url: String = "/v1/rooms/$roomId/participants/$participantId/endpoints/$endpointId"
    override val method: HttpRequestMethod = HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()
}
