/*
 * Models a pushed call-end command, reporting COMPLETED as its end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_END) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
