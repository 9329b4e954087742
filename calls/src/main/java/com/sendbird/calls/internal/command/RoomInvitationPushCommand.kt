/*
 * Abstract push command for a room invitation that holds the invitee, the inviter and the room.
 */
package com.sendbird.calls.internal.command

import android.annotation.SuppressLint
import com.sendbird.calls.User
import com.sendbird.calls.internal.model.room.RoomObject

@SuppressLint("ParcelCreator")
internal abstract class RoomInvitationPushCommand : RoomPushCommand(), FcmPushCommand {
    abstract val invitee: User
    abstract val room: RoomObject
    abstract val inviter: User

    /**
     * Read from the room object, so it always matches room.roomId.
     */
    override val roomId: String get() = room.roomId
}
