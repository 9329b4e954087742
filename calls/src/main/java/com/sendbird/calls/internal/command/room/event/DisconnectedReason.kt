/*
 * Maps the reason field of a participant disconnect event to an enum value, and turns each value
 * into the SendBirdException that reports it.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal enum class DisconnectedReason(val asString: String) {
    @SerializedName("timeout")
    TIMEOUT("timeout"),

    @SerializedName("sibling_kicked")
    SIBLING_KICKED("sibling_kicked"),

    /**
     * Has no SerializedName and serves as the fallback that ParticipantDisconnectedPushCommand
     * uses when the reason is absent.
     */
    UNKNOWN("unknown");

    /**
     * TIMEOUT and every other value, UNKNOWN included, give the lost-connection error; only
     * SIBLING_KICKED gives its own numeric error code.
     */
    fun asException(): SendBirdException = when(this) {
        TIMEOUT -> SendBirdException.getSendBirdException(SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION)
        SIBLING_KICKED -> SendBirdException.getSendBirdException(1800707)
        else -> SendBirdException.getSendBirdException(SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION)
    }
}
