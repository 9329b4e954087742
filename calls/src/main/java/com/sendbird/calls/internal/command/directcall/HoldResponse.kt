/*
 * Holds the ack of a hold command: the call id, the user ids currently holding the call, and
 * whether the change was relayed.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class HoldResponse(
    @SerializedName("call_id")
    val callId: String = "",
    @SerializedName("holded_by")
    val holdedBy: List<String> = emptyList(),
    @SerializedName("is_relayed")
    val isRelayed: Boolean,
) : DirectCallResponse(Constants.CALL, Constants.TYPE_HOLD_ACK)
