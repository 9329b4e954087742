/*
 * Holds an offer signaling push decoded by Gson, carrying the SDP and a sequence number, with
 * callId serving as its Sequential identifier.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class OfferPushCommand : SignalingPushCommand(Constants.TYPE_OFFER), Sequential {
    /**
     * Stays -1 if sequence_number is absent; ordering is grouped by callId.
     */
    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    /**
     * Null when the push has no sdp field.
     */
    @SerializedName("sdp")
    var sdp: String? = null
        private set

    override val identifier: String
        get() = callId
}
