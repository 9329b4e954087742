/*
 * Posted by updateCustomItems through SendBirdCall.runOnThreadOption when an update request for a
 * call not known locally gets a null response, whatever error came with it.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Used when no response arrived. The handler always gets error 1800208.
 */
internal class UpdateCustomItemsFailureAction(
    private val handler: CustomItemsHandler?,
) : () -> Unit {
    override fun invoke() {
        // Items and updated keys are both null, so only the error reaches the handler.
        handler?.onResult(
            null,
            null,
            SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA),
        )
    }
}
