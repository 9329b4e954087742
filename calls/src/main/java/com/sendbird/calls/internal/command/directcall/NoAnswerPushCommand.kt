/*
 * Maps a pushed no-answer command to the NO_ANSWER end result of the call.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class NoAnswerPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_NO_ANSWER) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.NO_ANSWER
}
