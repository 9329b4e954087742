package com.sendbird.calls

/**
 * Declares no members or constructor parameters, so instances carry no data.
 */
class RoomParams
