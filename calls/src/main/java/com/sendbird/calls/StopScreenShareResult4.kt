package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a stop-screen-share completion for later use, forwarding the stored exception on invoke
 * when a handler is present.
 */
internal class StopScreenShareResult4(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
