/*
 * Signaling push that lists candidates to remove; as a Sequential command it is keyed by its call
 * id.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RemoveCandidatesPushCommand : SignalingPushCommand(Constants.TYPE_REMOVE_CANDIDATE), Sequential {
    /**
     * Starts at -1, and keeps that value if the payload holds no sequence number.
     */
    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    @SerializedName("candidates")
    internal var candidates: List<Candidate>? = null
        private set

    override val identifier: String
        get() = callId
}
