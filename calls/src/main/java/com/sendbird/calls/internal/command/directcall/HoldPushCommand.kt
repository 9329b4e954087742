/*
 * Carries a pushed hold change: the user ids holding the call, whether the peer is on hold, and
 * whether the change was relayed. Gson fills these fields from the serialized names.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class HoldPushCommand(
    @SerializedName("holded_by")
    val holdedBy: List<String> = emptyList(),
    @SerializedName("is_peer_on_hold")
    val isPeerOnHold: Boolean,
    @SerializedName("is_relayed")
    val isRelayed: Boolean,
) : DirectCallPushCommand(Constants.CALL, Constants.TYPE_HOLD)
