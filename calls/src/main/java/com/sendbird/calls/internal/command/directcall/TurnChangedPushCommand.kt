/*
 * Carries a changed TURN credential for a direct call from the JSON keys in its annotations. As a
 * Sequential, it pairs the message's sequence number with the call id.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_TURN_CHANGED
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class TurnChangedPushCommand : DirectCallPushCommand(CALL, TYPE_TURN_CHANGED), Sequential {

    /**
     * Null when the message has no turn_credential; the private setter leaves writing it to
     * deserialization.
     */
    @SerializedName("turn_credential")
    internal var turnCredential: TurnCredential? = null
        private set

    /**
     * Empty string when the message omits event_id.
     */
    @SerializedName("event_id")
    internal val eventId: String = ""

    /**
     * Holds -1 until it is filled from the message's sequence_number.
     */
    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    /**
     * The call id serves as this command's Sequential identifier.
     */
    override val identifier: String get() {
        // callId comes from DirectCallPushCommand, so every command for the same call shares one
        // identifier.
        return callId
    }
}
