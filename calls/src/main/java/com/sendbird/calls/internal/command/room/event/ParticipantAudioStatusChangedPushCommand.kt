/*
 * Push payload, read through Gson field names, saying that a participant's audio was switched; on
 * is true when audio is now enabled.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantAudioStatusChangedPushCommand(
    @SerializedName("participant")
    val participant: ParticipantObject,
    @SerializedName("on")
    val on: Boolean
): RoomPushCommand()
