package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

/**
 * Acknowledgement (TYPE_TIMEOUT_ACK) of a timeout end; reports TIMED_OUT.
 */
internal class TimeoutResponse : BaseEndResponse(CALL, TYPE_TIMEOUT_ACK) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT

}
