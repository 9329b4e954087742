/*
 * Holds a room push read by Gson: key "participant" gives the disconnected participant, and key
 * "reason" gives the reason as a plain string.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantDisconnectedPushCommand(
    @SerializedName("participant") val participant: ParticipantObject,
    @SerializedName("reason") val reason: String
) : RoomPushCommand()
