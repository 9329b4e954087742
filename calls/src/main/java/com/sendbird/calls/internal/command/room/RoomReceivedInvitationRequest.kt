/*
 * Builds the PUT request that marks an invitation to a room as received, sending the RECEIVE
 * action and the inviter's id as JSON. It uses the same path as RoomSentInvitationRequest, which
 * sends a POST instead.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomReceivedInvitationRequest(roomId: String, private val inviterId: String) :
    RoomRequest(), Respondable<RoomReceivedInvitationResponse> {
    override val isSessionTokenRequired get() = true
    /**
     * The path is built once at construction, because roomId is only a constructor parameter and
     * is not kept as a property.
     */
    override val url: String = "/v1/rooms/$roomId/invitation"
    override val method: ApiRequest.HttpRequestMethod get() = ApiRequest.HttpRequestMethod.PUT

    override val payload: String get() {
        val jsonObject = JsonObject().apply {
            addProperty("action", RoomInvitationAction.RECEIVE.action)
            addProperty("inviter_id", inviterId)
        }
        return CommandFactory.gson.toJson(jsonObject)
    }

    override val responseClass: Class<*> get() = RoomReceivedInvitationResponse::class.java
}
