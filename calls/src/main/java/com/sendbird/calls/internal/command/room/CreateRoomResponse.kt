/*
 * Reads a create-room reply through Gson, taking the created room from its "room" JSON key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CreateRoomResponse(
    @SerializedName("room") val room: RoomObject
) : RoomResponse()
