package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

class SwitchCameraCompletion(private val handler: CompletionHandler?) : CompletionHandler {
    /**
     * Forwards the error unchanged through runOnThreadOption, as SelectVideoDeviceCompletion does.
     */
    override fun onResult(e: SendBirdException?) {
        SendBirdCall.runOnThreadOption {
            handler?.onResult(e)
        }
    }
}
