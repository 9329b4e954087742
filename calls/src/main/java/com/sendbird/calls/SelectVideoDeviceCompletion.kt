package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps another handler so that its result is delivered through runOnThreadOption.
 */
class SelectVideoDeviceCompletion(private val handler: CompletionHandler?) : CompletionHandler {
    override fun onResult(e: SendBirdException?) {
        // Reports completion, passing on the received error
        SendBirdCall.runOnThreadOption {
            handler?.onResult(e)
        }
    }
}
