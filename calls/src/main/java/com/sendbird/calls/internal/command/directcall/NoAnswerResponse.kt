/*
 * Acknowledgement of a no-answer request, typed TYPE_NO_ANSWER_ACK and reporting NO_ANSWER as its
 * end result.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class NoAnswerResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_NO_ANSWER_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.NO_ANSWER
}
