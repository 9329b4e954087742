package com.sendbird.calls.internal.room

import com.sendbird.calls.Room
import com.sendbird.calls.internal.model.room.RoomObject

/**
 * Turns a fetched room object into the Room handed to the app.
 */
internal interface RoomFetchListener {
    fun onRoomFetched(roomObject: RoomObject): Room
}
