package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class ConnectionLostResponse :
    BaseEndResponse(Constants.CALL, Constants.TYPE_CONNECTION_LOST_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.CONNECTION_LOST
}
