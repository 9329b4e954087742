/*
 * Holds a room push read by Gson, whose "participant" JSON key gives the participant that exited
 * the room.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantExitedPushCommand(
    @SerializedName("participant") val participant: ParticipantObject
) : RoomPushCommand()
