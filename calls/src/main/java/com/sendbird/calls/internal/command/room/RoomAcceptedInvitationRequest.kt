/*
 * Accepts a room invitation with an authenticated PUT to the room's invitation endpoint. The body
 * carries the ACCEPT action and the inviter's id, and the reply maps to
 * RoomAcceptedInvitationResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomAcceptedInvitationRequest(
    roomId: String,
    private val inviterId: String
) : RoomRequest(),
    Respondable<RoomAcceptedInvitationResponse> {
    /**
     * roomId is only a constructor parameter, used once here for the path.
     */
    override val url: String = "/v1/rooms/$roomId/invitation"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT

    override val isSessionTokenRequired: Boolean = true

    override val responseClass: Class<RoomAcceptedInvitationResponse> = RoomAcceptedInvitationResponse::class.java

    override val payload: String get() {
        // Example body: {"action": ACCEPT's action value, "inviter_id": "u1"}. The same URL and
        // method are used for declining, so the action field is what tells them apart.
        return CommandFactory.gson.toJson(JsonObject().apply {
            addProperty("action", RoomInvitationAction.ACCEPT.action)
            addProperty("inviter_id", inviterId)
        })
    }
}
