/*
 * Handles the server's reply to a hold request: on a successful HoldResponse it records whether
 * the hold was relayed, updates the call's holders and raises a hold event, then reports to the
 * completion handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.util.addIfNotNull

private class DirectCallHoldResponseHandler(
    private val directCall: DirectCallImpl,
    private val handler: CompletionHandler?
) : (Command?, SendBirdException?) -> Unit {

    override fun invoke(response: Command?, error: SendBirdException?) {
        if (error == null && response is HoldResponse) {
            directCall.wasHoldCommandRelayed = response.isRelayed

            // A relayed hold adds the local user to the existing holders; otherwise the server list is used
            val holdedBy = if (response.isRelayed) {
                directCall.holdedBy.toMutableSet().apply { addIfNotNull(directCall.localUser?.userId) }
            } else {
                response.holdedBy
            }
            directCall.onHoldEvent(true, true, holdedBy.toSet())
        }

        // The handler runs on every reply, with the error or null, and only after any hold event
        // has been raised.
        SendBirdCall.runOnThreadOption { handler?.onResult(error) }
    }
}
