/*
 * Abstract base for outgoing signaling requests; it fixes the command to SGNL and carries an
 * optional peer connection id.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest

internal abstract class SignalingRequest(
    type: String,
    internal val peerConnectionId: String?
) : DirectCallRequest(
    Constants.SGNL, type
)
