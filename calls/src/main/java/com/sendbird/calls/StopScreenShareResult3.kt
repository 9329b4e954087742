package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a stop-screen-share completion; on invoke the stored exception goes to the handler, and
 * the call is skipped if the handler is null.
 */
internal class StopScreenShareResult3(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
