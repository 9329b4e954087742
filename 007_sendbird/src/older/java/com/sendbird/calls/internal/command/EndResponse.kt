/*
 * Acknowledgement of an end request, typed TYPE_END_ACK and reporting COMPLETED as its end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_END_ACK) {
    override val endResult: DirectCallEndResult = DirectCallEndResult.COMPLETED
}
