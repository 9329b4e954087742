/*
 * Holds the ack for a dial: caller, callee, call id, video flag and sequence number, all read by
 * Gson through their serialized names. As a Sequential, it reports callId as its identifier and
 * sequence_number as its order value.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallResponse
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialResponse(
    @SerializedName("caller")
    internal val caller: DirectCallUser? = null,
    @SerializedName("callee")
    internal val callee: DirectCallUser? = null,
) : DirectCallResponse(Constants.CALL, Constants.TYPE_DIAL_ACK), Sequential {
    @SerializedName("call_id")
    internal val callId: String = ""

    @SerializedName("is_video_call")
    internal var isVideoCall: Boolean = false
        private set

    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    /**
     * Ties ordering to this call, so sequence numbers are compared per call id.
     */
    override val identifier: String
        get() = callId
}
