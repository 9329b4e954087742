package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps a screen-share completion so that invoking it later hands the stored exception to a
 * non-null handler.
 */
internal class ScreenShareResult3(private val handler: CompletionHandler?, private val e: SendBirdException) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
