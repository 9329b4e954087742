package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class CancelRequest(callId: String) :
    BaseEndRequest(Constants.CALL, Constants.TYPE_CANCEL, callId) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.CANCELED
}
