/*
 * Models the dial acknowledgement that returns the call id, media flag and both users; as a
 * Sequential command it exposes sequenceNumber and uses callId as its identifier.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialResponse : DirectCallResponse(
    Constants.CALL,
    Constants.TYPE_DIAL_ACK
), Sequential {
    /**
     * callId stays empty when the reply omits it.
     */
    @SerializedName("call_id")
    internal val callId: String = ""

    @SerializedName("is_video_call")
    internal var isVideoCall: Boolean = false
        private set

    @SerializedName("caller")
    internal var caller: DirectCallUser? = null
        private set

    @SerializedName("callee")
    internal var callee: DirectCallUser? = null
        private set

    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    override val identifier: String
        get() = callId
}
