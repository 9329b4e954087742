package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class ConnectionLostPushCommand :
    BaseEndPushCommand(Constants.CALL, Constants.TYPE_CONNECTION_LOST) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.CONNECTION_LOST
}
