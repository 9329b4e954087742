/*
 * Maps the end push command type to the COMPLETED end result of a normally ended call.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class EndPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_END) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
