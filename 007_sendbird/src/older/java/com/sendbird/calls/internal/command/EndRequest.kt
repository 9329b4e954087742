/*
 * Builds an end request for the given call id, reporting COMPLETED as its end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndRequest(callId: String): BaseEndRequest(
    Constants.CALL, Constants.TYPE_END, callId
) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
