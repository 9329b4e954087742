/*
 * Builds the PUT request that sends a new SDP for one participant's endpoint in a room. It reads
 * the reply as UpdateEndpointResponse, which carries the answer SDP.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdateEndpointRequest(
    internal val roomId: String,
    internal val participantId: String,
    internal val endpointId: String,
    internal val sdp: String
) : RoomRequest(), Respondable<UpdateEndpointResponse> {
    override val isSessionTokenRequired get() = true
    /**
     * Unlike the invitation requests, this path is a getter, so it is rebuilt from the three ids
     * on each access.
     */
    override val url: String get() = "/v1/rooms/${roomId}/participants/${participantId}/endpoints/${endpointId}"
    override val method: ApiRequest.HttpRequestMethod get() = ApiRequest.HttpRequestMethod.PUT

    override val payload: String get() {
        val data = JsonObject().apply {
            // The SDP text is the only body field, and Gson escapes it into a JSON string.
            addProperty("sdp", sdp)
        }
        return CommandFactory.gson.toJson(data)
    }

    override val responseClass: Class<*> get() = UpdateEndpointResponse::class.java
}
