/*
 * Fetches a room's custom items with an authenticated GET and parses the reply into
 * RoomFetchCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest

internal class RoomFetchCustomItemsRequest(
    callId: String
) : RoomRequest(), Respondable<RoomFetchCustomItemsResponse> {
    /**
     * callId is placed where the room id goes in the path, e.g. r1 gives
     * /v1/rooms/r1/custom_items.
     */
    override val url: String = "/v1/rooms/$callId/custom_items"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET

    override val isSessionTokenRequired: Boolean = true

    override val responseClass: Class<RoomFetchCustomItemsResponse> = RoomFetchCustomItemsResponse::class.java

    override val payload: String get() {
        return ""
    }
}
