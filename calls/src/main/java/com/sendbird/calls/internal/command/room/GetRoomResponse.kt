/*
 * Reads a get-room reply through Gson, taking the room from its "room" JSON key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class GetRoomResponse(@SerializedName("room") val room: RoomObject) : RoomResponse()
