/*
 * Builds the request for ending a call with an unknown cause and reports UNKNOWN as its result;
 * BaseEndRequest supplies the call id and message shape.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_UNKNOWN_END

internal class UnknownEndRequest constructor(callId: String)
    : BaseEndRequest(CALL, TYPE_UNKNOWN_END, callId) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
