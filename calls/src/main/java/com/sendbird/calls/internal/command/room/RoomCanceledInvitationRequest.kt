/*
 * Cancels a pending room invitation with an authenticated DELETE to the same invitation endpoint
 * used for accepting and declining. Its body names the invitee instead of an inviter and has no
 * action field.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomCanceledInvitationRequest(
    roomId: String,
    private val inviteeId: String
) : RoomRequest(),
    Respondable<RoomCanceledInvitationResponse> {
    override val url: String = "/v1/rooms/$roomId/invitation"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE

    override val isSessionTokenRequired: Boolean = true

    override val responseClass: Class<RoomCanceledInvitationResponse> = RoomCanceledInvitationResponse::class.java

    override val payload: String get() {
        // Built on each read. For invitee u2 the body is {"invitee_id":"u2"}.
        return CommandFactory.gson.toJson(JsonObject().apply {
            addProperty("invitee_id", inviteeId)
        })
    }
}
