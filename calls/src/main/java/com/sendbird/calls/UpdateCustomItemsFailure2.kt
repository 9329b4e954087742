package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Wraps a custom-items failure: on invoke the handler gets null items, null affected keys and an
 * exception built from code 1800208.
 */
internal class UpdateCustomItemsFailure2(private val handler: CustomItemsHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(
        null,
        null,
        SendBirdException.getSendBirdException(1800208)
    )
}
