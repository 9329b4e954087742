/*
 * Models the accept command pushed for a direct call. Gson fills it through the SerializedName
 * keys with a sequence number, an optional TURN credential, media constraints and a list of
 * capabilities.
 */
package com.sendbird.calls.internal.command.directcall

import android.annotation.SuppressLint
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
internal class AcceptPushCommand :
    DirectCallPushCommand(Constants.CALL, Constants.TYPE_ACCEPT), Sequential {
    /**
     * Stays -1 when the payload has no sequence_number.
     */
    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    /**
     * The call id serves as the Sequential identifier.
     */
    override val identifier: String
        get() = callId

    /**
     * Null when the payload carries no turn_credential.
     */
    @SerializedName("turn_credential")
    internal val turnCredential: TurnCredential? = null

    @SerializedName("constraints")
    internal val constraints: Constraints? = null
    
    /**
     * Empty unless the payload supplies capabilities.
     */
    @SerializedName("capabilities")
    internal val capabilities: List<Capability> = emptyList()
}
