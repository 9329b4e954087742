package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a screen-share completion for later use, forwarding the stored exception on invoke unless
 * the handler is null.
 */
internal class ScreenShareResult4(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
