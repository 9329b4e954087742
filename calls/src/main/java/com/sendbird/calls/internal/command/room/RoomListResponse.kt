/*
 * Holds one page of listed rooms and the next token, which RoomListRequest sends back as next to
 * fetch the following page.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomListResponse(
    @SerializedName("rooms") internal val roomObjects: List<RoomObject> = emptyList(),
    @SerializedName("next") internal val nextToken: String? = null
) : ApiResponse
