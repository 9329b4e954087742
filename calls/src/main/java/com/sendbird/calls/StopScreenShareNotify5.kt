/*
 * Keeps only a handler, and when invoked reports a result with no exception to it.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

@Suppress("CanBeParameter")
internal class StopScreenShareNotify5(
    private val handler: CompletionHandler?,
) : () -> Unit? {
    /**
     * With a null handler this does nothing and returns null.
     */
    override fun invoke() = handler?.run {
        onResult(null)
    }
}
