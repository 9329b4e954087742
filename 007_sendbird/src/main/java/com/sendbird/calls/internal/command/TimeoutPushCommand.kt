package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

/**
 * Push command for a timeout end; its end result is always TIMED_OUT.
 */
internal class TimeoutPushCommand : BaseEndPushCommand(CALL, TYPE_TIMEOUT) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT
}
