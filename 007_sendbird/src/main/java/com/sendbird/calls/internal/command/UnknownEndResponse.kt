package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

/**
 * Acknowledgement (TYPE_UNKNOWN_END_ACK) of an unknown end; reports UNKNOWN.
 */
internal class UnknownEndResponse : BaseEndResponse(CALL, TYPE_UNKNOWN_END_ACK) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN

}
