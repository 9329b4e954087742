/*
 * Reports that a participant's endpoint in a room is connected, with a POST to the endpoint's
 * connected path that has an empty JSON body and needs a session token.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class RoomConnectedRequest(
    roomId: String,
    participantId: String,
    endpointId: String
) : RoomRequest() {
    override val url: String =
        "/v1/rooms/${roomId}/participants/$participantId/endpoints/$endpointId/connected"

    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST

    override val payload: String = getEmptyJson()

    override val isSessionTokenRequired: Boolean = true
}
