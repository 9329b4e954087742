/*
 * Passes the reply to an accept request to the call's state manager, which decides any state
 * change.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.Command

internal class SendAcceptRequestResponseHandler(
    private val callOptions: CallOptions,
    private val call: DirectCall
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(response: Command?, e: SendBirdException?) {
        if (response != null && e == null) {
            call.stateManager.handleReceivedCommand(response)
        } else {
            // On an error or a null reply, a new AcceptResponse goes in with the error, so the
            // state manager still handles an accept reply.
            call.stateManager.handleReceivedCommand(AcceptResponse(), e)
        }
    }
}
