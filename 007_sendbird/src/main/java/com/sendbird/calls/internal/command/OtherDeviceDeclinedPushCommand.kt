package com.sendbird.calls.internal.command

internal class OtherDeviceDeclinedPushCommand(
    internal val declineResponse: DeclineResponse
) : InternalCommand {
    /**
     * callId is copied once from declineResponse when this is built.
     */
    internal val callId: String = declineResponse.callId
}
