/*
 * Abstract base for incoming signaling pushes; it fixes the command to SGNL and adds a peer
 * connection id read from JSON, which code outside the class cannot change.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class SignalingPushCommand(type: String) : DirectCallPushCommand(
    Constants.SGNL, type
) {
    @SerializedName("peer_connection_id")
    internal var peerConnectionId: String? = null
        private set
}
