package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a stop-screen-share completion that passes a null exception to the handler, if there is
 * one.
 */
internal class StopScreenShareResultEmpty(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(null)
}
