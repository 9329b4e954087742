/*
 * Describes a POST call that attaches one endpoint of the caller's participant in a room to the
 * target given in attachTo. The room, participant and endpoint ids form the path, and a session
 * token is required.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomAttachRequest(
    internal val roomId: String,
    internal val myParticipantId: String,
    internal val endpointId: String,
    internal val attachTo: String
) : RoomRequest() {
    override val url: String
        get() = "/v1/rooms/${roomId}/participants/${myParticipantId}/endpoints/${endpointId}/attach"

    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST

    /**
     * Built on each read. The body holds only the attach_to field, serialized with the shared Gson
     * instance.
     */
    override val payload: String
        get() {
            val dataObj = JsonObject()
            dataObj.addProperty("attach_to", attachTo)
            return CommandFactory.gson.toJson(dataObj)
        }

    override val isSessionTokenRequired: Boolean = true
}
