/*
 * Builds the POST request that invites a user to a room, sending the invitee's id as JSON. The
 * reply is parsed into RoomSentInvitationResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomSentInvitationRequest(roomId: String, private val inviteeId: String) :
    RoomRequest(), Respondable<RoomSentInvitationResponse> {
    override val isSessionTokenRequired get() = true
    override val url: String = "/v1/rooms/$roomId/invitation"
    override val method: ApiRequest.HttpRequestMethod get() = ApiRequest.HttpRequestMethod.POST

    override val payload: String get() {
        val jsonObject = JsonObject().apply {
            // The invitee id is the only body field. The received-invitation request on the same
            // path differs from this one both by its PUT method and by its action field.
            addProperty("invitee_id", inviteeId)
        }
        return CommandFactory.gson.toJson(jsonObject)
    }

    override val responseClass: Class<*> get() = RoomSentInvitationResponse::class.java
}
