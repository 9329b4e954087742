/*
 * Keeps a handler and a result so that invoking it later passes the result to the handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

@Suppress("CanBeParameter")
internal class StartScreenShareNotify2(
    private val handler: CompletionHandler?,
    private val e: SendBirdException?,
) : () -> Unit? {
    /**
     * With a null handler this does nothing and returns null.
     */
    override fun invoke() = handler?.run {
        onResult(e)
    }
}
