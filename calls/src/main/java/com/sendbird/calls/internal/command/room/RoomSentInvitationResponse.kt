/*
 * Gson maps the reply to an invitation POST into the room's state and the inviter and invitee
 * users, read from the room, inviter and invitee keys.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.User
import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomSentInvitationResponse(@SerializedName("room") val room: RoomObject, @SerializedName("inviter") val inviter: User, @SerializedName("invitee") val invitee: User) : RoomResponse()
