/*
 * Sends an end command for the given call id, reporting its end result as COMPLETED.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class EndRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_END, callId) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
