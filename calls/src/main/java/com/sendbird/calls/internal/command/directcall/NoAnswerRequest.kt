/*
 * Request that ends the given call as unanswered, sent with TYPE_NO_ANSWER and reporting
 * NO_ANSWER.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants

internal class NoAnswerRequest(callId: String) : BaseEndRequest(
    Constants.CALL, Constants.TYPE_NO_ANSWER, callId
) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.NO_ANSWER
}
