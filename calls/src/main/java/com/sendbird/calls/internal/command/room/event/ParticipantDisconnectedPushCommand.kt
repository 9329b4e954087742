/*
 * Push payload announcing that a participant left a room, with the participant and an optional
 * reason read from the reason field.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantDisconnectedPushCommand(
    @SerializedName("participant")
    val participant: ParticipantObject,
    @SerializedName("reason")
    val internalReason: DisconnectedReason?
): RoomPushCommand() {
    /**
     * Never null: when the payload carries no reason, this gives UNKNOWN, so callers can call
     * asException without a null check.
     */
    val reason: DisconnectedReason
        get() = internalReason ?: DisconnectedReason.UNKNOWN
}
