/*
 * Pushed command for a call that ended unanswered, mapped to the NO_ANSWER end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class NoAnswerPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_NO_ANSWER) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.NO_ANSWER
}
