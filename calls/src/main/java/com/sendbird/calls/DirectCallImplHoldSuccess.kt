/*
 * Reports a successful hold by passing a null error to the handler, if set.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class DirectCallImplHoldSuccess(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(null)
}
