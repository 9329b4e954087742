/*
 * Tells the handler the hold failed because the call is already on hold, passing
 * ERR_DIRECT_CALL_ALREADY_HOLD.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class DirectCallImplHoldError(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(
        SendBirdException.getSendBirdException(SendBirdError.ERR_DIRECT_CALL_ALREADY_HOLD)
    )
}
