/*
 * Extends the public Room with internal hooks for applying room data, handling push commands and
 * reporting whether the room is entered.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.Room
import com.sendbird.calls.RoomInvitation
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.RoomObject

internal interface RoomInternal : Room {
    /**
     * Mutable, so holders can add or remove invitations by key.
     */
    val roomInvitationMap: MutableMap<String, RoomInvitation>

    fun update(roomObject: RoomObject)
    /**
     * TriggerRefreshCallback calls this only while isEntered() returns true.
     */
    fun refreshFromSnapshot(roomObject: RoomObject)
    fun isEntered(): Boolean
    fun onEvent(command: RoomPushCommand)
}
