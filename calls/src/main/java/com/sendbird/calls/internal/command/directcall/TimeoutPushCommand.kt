/*
 * Represents a CALL timeout push as an end event whose result is always TIMED_OUT;
 * BaseEndPushCommand handles the rest.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_TIMEOUT

internal class TimeoutPushCommand : BaseEndPushCommand(CALL, TYPE_TIMEOUT) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT
}
