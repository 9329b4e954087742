package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a screen-share completion; invoking it passes the stored exception to the handler and
 * skips the call when there is none.
 */
internal class ScreenShareResult5(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
