package com.sendbird.calls.internal.command

/**
 * Shared base of the room API requests.
 */
internal abstract class RoomRequest : ApiRequest
