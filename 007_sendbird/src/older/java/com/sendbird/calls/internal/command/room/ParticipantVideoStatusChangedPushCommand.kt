/*
 * Holds a room push read by Gson: key "participant" gives the participant, and key "on" tells
 * whether their video is now on.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantVideoStatusChangedPushCommand(
    @SerializedName("participant") val participant: ParticipantObject,
    @SerializedName("on") val on: Boolean
) : RoomPushCommand()
