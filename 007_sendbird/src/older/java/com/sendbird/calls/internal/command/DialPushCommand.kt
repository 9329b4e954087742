/*
 * Models the dial push for a direct call, arriving over FCM or the WebSocket through
 * DirectCallPushCommand, with cmd and type fixed to the call and dial constants. Gson fills the
 * media flag, caller, callee, TURN credential, constraints, custom items, short-lived token and
 * capabilities, and private setters keep other code from changing them. As a Sequential command it
 * exposes sequenceNumber and uses the call id as its identifier.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialPushCommand : DirectCallPushCommand(
    Constants.CALL,
    Constants.TYPE_DIAL
), Sequential {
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

    /**
     * The value stays -1 when the push carries no sequence number.
     */
    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    override val identifier: String
        get() = callId
}
