package com.sendbird.calls.internal.command

internal class OtherDeviceAcceptedPushCommand : DirectCallPushCommand {
    constructor() : super(Constants.CALL, Constants.TYPE_OTHER_DEVICE_ACCEPTED)

    /**
     * Lets local code build this push for a known callId.
     */
    constructor(callId: String) : super(Constants.CALL, Constants.TYPE_OTHER_DEVICE_ACCEPTED) {
        this.callId = callId
    }
}
