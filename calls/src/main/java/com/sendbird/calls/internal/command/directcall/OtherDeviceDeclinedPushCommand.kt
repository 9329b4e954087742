/*
 * Wraps a decline response as an internal command and copies its call id at construction.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.InternalCommand

internal class OtherDeviceDeclinedPushCommand(
    internal val declineResponse: DeclineResponse
) : InternalCommand {
    internal val callId: String = declineResponse.callId
}
