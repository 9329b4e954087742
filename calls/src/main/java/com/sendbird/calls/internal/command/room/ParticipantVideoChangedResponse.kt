/*
 * Reads the video-change reply through Gson, taking the local participant's record from the "me"
 * JSON key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomResponse
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantVideoChangedResponse(
    @SerializedName("me") val localParticipant: ParticipantObject
) : RoomResponse()
