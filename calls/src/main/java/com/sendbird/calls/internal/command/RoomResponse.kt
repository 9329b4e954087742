package com.sendbird.calls.internal.command

/**
 * Shared base of the room API responses.
 */
internal open class RoomResponse : ApiResponse
