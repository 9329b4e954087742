package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialPushCommand :
    DirectCallPushCommand(Constants.CALL, Constants.TYPE_DIAL),
    Sequential {

    @SerializedName("is_video_call")
    internal var isVideoCall: Boolean = false
        private set

    @SerializedName("caller")
    internal var caller: DirectCallUser? = null
        private set

    @SerializedName("callee")
    internal var callee: DirectCallUser? = null
        private set

    @SerializedName("turn_credential")
    internal var turnCredential: TurnCredential? = null
        private set

    @SerializedName("constraints")
    internal var constraints: Constraints? = null
        private set

    @SerializedName("custom_items")
    internal var customItems: Map<String, String>? = null
        private set

    @SerializedName("sbcall_short_lived_token")
    internal var shortLivedToken: String? = null
        private set

    @SerializedName("capabilities")
    internal val capabilities: List<Capability> = emptyList()

    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    override val identifier: String get() = callId

}
