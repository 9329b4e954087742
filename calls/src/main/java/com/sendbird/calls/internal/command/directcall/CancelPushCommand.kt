package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class CancelPushCommand :
    BaseEndPushCommand(Constants.CALL, Constants.TYPE_CANCEL) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.CANCELED
}
