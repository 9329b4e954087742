package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a completion for later use that reports an exception built from
 * SendBirdError.ERR_CAMERA_SWITCH, and is skipped when the handler is null.
 */
internal class SwitchCameraFailure(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(
        SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH)
    )
}
