/*
 * Callback for end-type requests such as cancel, decline or timeout: a real reply goes straight to
 * the call's state manager, while a failure or missing reply is replaced by a locally made
 * response of the matching type, so the state manager still handles the end of the call.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.directcall.BaseEndRequest
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.CancelResponse
import com.sendbird.calls.internal.command.directcall.ConnectionLostRequest
import com.sendbird.calls.internal.command.directcall.ConnectionLostResponse
import com.sendbird.calls.internal.command.directcall.DeclineRequest
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.EndResponse
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.NoAnswerResponse
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.TimeoutResponse
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndResponse

internal class DirectCallImplSendBaseEndRequest(
    private val request: BaseEndRequest,
    private val directCall: DirectCallImpl,
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(response: Command?, e: SendBirdException?) {
        if (response != null && e == null) { // success
            directCall.stateManager.handleReceivedCommand(response)
        } else { // error or response == null
            // Each known request type maps to its own empty response; for example a DeclineRequest
            // that failed yields a DeclineResponse(), while any other BaseEndRequest subtype gives
            // null.
            val mockResponse: Response? = when (request) {
                is CancelRequest -> CancelResponse()
                is DeclineRequest -> DeclineResponse()
                is NoAnswerRequest -> NoAnswerResponse()
                is EndRequest -> EndResponse()
                is UnknownEndRequest -> UnknownEndResponse()
                is TimeoutRequest -> TimeoutResponse()
                is ConnectionLostRequest -> ConnectionLostResponse()
                else -> null
            }
            // An unmapped request type leaves the state manager untouched; e goes along with the
            // made-up response and is null when only the reply was missing.
            mockResponse?.let { directCall.stateManager.handleReceivedCommand(it, e) }
        }
    }
}
