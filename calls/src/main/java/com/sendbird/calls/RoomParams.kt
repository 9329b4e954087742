package com.sendbird.calls

/**
 * Parameters for creating a room. The room type is sent to the server and decides how the room's
 * media is carried.
 */
class RoomParams {

    /**
     * SMALL_ROOM_FOR_VIDEO unless set, the same type RoomType.from falls back to.
     */
    internal var roomType: RoomType = RoomType.SMALL_ROOM_FOR_VIDEO

    fun setRoomType(roomType: RoomType): RoomParams {
        this.roomType = roomType
        return this
    }
}
