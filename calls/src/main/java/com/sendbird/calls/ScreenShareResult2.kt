package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a screen-share completion for later use; invoking it forwards the stored exception, or
 * does nothing without a handler.
 */
internal class ScreenShareResult2(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
