package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

/**
 * Push command for an end with no known cause; reports UNKNOWN.
 */
internal class UnknownEndPushCommand : BaseEndPushCommand(CALL, TYPE_UNKNOWN_END) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
