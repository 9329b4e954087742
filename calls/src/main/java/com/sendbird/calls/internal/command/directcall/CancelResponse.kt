package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class CancelResponse :
    BaseEndResponse(Constants.CALL, Constants.TYPE_CANCEL_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.CANCELED
}
