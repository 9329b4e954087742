package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Reply to DeleteRoomRequest; room is null when the body carries no "room" key.
 */
internal class DeleteRoomResponse(
    @SerializedName("room") val room: RoomObject?
) : RoomResponse()
