package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse

/**
 * Reply to RoomConnectedRequest. Only success or failure is read, so it has no fields.
 */
internal class RoomConnectedResponse : RoomResponse()
