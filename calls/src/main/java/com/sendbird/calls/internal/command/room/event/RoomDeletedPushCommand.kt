/*
 * Push payload announcing a room's deletion, with when and by whom; the declared defaults fill any
 * field the payload omits.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomDeletedPushCommand(
    @SerializedName("deleted_at")
    val deletedAt: Long = 0,
    @SerializedName("deleted_by")
    val deletedBy: String = ""
): RoomPushCommand()
