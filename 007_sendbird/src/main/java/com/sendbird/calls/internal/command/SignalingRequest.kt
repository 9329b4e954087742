package com.sendbird.calls.internal.command

/**
 * Sent on SGNL; each subclass decides how a null peerConnectionId is written.
 */
internal abstract class SignalingRequest(
    type: String,
    internal val peerConnectionId: String?
) : DirectCallRequest(
    Constants.SGNL, type
)
