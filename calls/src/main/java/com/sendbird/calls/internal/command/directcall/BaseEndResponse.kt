/*
 * Base for server replies to an end request, read from call_id, sequence_number and ended_call.
 * Each subclass supplies its end result.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.DirectCallResponse
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class BaseEndResponse(
    command: String,
    type: String
) : DirectCallResponse(command, type), Sequential {
    @SerializedName("call_id")
    val callId = ""

    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    override val identifier: String
        get() = callId

    @SerializedName("ended_call")
    var endedCallLog: DirectCallLog? = null
        private set

    abstract val endResult: DirectCallEndResult
}
