package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a stop-screen-share completion so that invoking it later passes the stored exception, or
 * does nothing without a handler.
 */
internal class StopScreenShareResult2(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
