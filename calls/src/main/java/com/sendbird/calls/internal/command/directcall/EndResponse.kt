/*
 * Represents the ack of an end command, with the call's end result fixed at COMPLETED.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class EndResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_END_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
