/*
 * Shared base for end commands pushed for a direct call. Subclasses give the command, type and end
 * result, while the sequence number and ended call log come from the payload. The call id serves
 * as the Sequential identifier.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class BaseEndPushCommand(
    command: String,
    type: String
) : DirectCallPushCommand(command, type), Sequential {
    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    override val identifier: String
        get() = callId

    @SerializedName("ended_call")
    var endedCallLog: DirectCallLog? = null
        private set

    abstract val endResult: DirectCallEndResult
}
