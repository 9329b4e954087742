package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class DeclineResponse :
    BaseEndResponse(Constants.CALL, Constants.TYPE_DECLINE_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.DECLINED
}
