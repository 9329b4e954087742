/*
 * Push payload for an invitation the invitee declined; room, inviter and invitee override
 * RoomInvitationPushCommand members, letting code that handles any invitation event read them
 * alike.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.User
import com.sendbird.calls.internal.command.RoomInvitationPushCommand
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomInvitationDeclinedPushCommand(
    @SerializedName("room")
    override val room: RoomObject,
    @SerializedName("inviter")
    override val inviter: User,
    @SerializedName("invitee")
    override val invitee: User
): RoomInvitationPushCommand()
