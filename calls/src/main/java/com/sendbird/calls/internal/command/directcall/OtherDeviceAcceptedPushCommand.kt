/*
 * Push command for a call accepted on another device; it can be created with no arguments or built
 * directly for a known call id.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand

internal class OtherDeviceAcceptedPushCommand : DirectCallPushCommand {
    constructor() : super(Constants.CALL, Constants.TYPE_OTHER_DEVICE_ACCEPTED)

    constructor(callId: String) : super(Constants.CALL, Constants.TYPE_OTHER_DEVICE_ACCEPTED) {
        this.callId = callId
    }
}
