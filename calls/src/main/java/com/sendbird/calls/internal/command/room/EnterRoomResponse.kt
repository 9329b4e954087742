/*
 * Reads the enter-room reply through Gson: key "room" gives the room entered, and key "me" gives
 * the local participant for this user.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class EnterRoomResponse(
    @SerializedName("room") val room: RoomObject,
    @SerializedName("me") val localParticipant: ParticipantObject
) : RoomResponse()
