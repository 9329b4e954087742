package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

/**
 * End request for a call whose end cause is unknown; reports UNKNOWN.
 */
internal class UnknownEndRequest constructor(callId: String)
    : BaseEndRequest(CALL, TYPE_UNKNOWN_END, callId) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
