package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Holds a completion handler and exception, and passes that screen-share exception to the handler
 * when invoked, if a handler is present.
 */
internal class ScreenShareResult1(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
