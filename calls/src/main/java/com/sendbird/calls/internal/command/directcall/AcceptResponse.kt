/*
 * Acknowledgement of an accept, read from call_id and sequence_number.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallResponse
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AcceptResponse : DirectCallResponse(Constants.CALL, Constants.TYPE_ACCEPT_ACK),
    Sequential {
    @SerializedName("call_id")
    internal val callId = ""

    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    override val identifier: String
        get() = callId
}
