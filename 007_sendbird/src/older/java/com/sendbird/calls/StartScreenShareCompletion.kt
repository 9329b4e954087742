/*
 * Wraps the caller's handler so that a success first turns on the call's local screen share, then
 * forwards the result through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class StartScreenShareCompletion(
    private val directCall: DirectCall,
    private val handler: CompletionHandler?,
) : CompletionHandler {
    override fun onResult(e: SendBirdException?) {
        // The flag is set only on success, and before the handler is scheduled.
        if (e == null) directCall.setLocalScreenShareEnabled(true)
        SendBirdCall.runOnThreadOption {
            handler?.run {
                onResult(e)
            }
        }
    }
}
