/*
 * Incoming answer signal that holds an SDP string and a sequence number. The call id is its
 * Sequential identifier.
 */
package com.sendbird.calls.internal.command.directcall

import android.annotation.SuppressLint
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
internal class AnswerPushCommand : SignalingPushCommand(Constants.TYPE_ANSWER), Sequential {
    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    @SerializedName("sdp")
    var sdp: String? = null
        private set

    override val identifier: String
        get() = callId
}
