package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Wraps an unhold failure for later use; invoking it passes an exception built from code 1800802
 * to a non-null handler.
 */
internal class UnholdFailure1(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(
        SendBirdException.getSendBirdException(1800802)
    )
}
