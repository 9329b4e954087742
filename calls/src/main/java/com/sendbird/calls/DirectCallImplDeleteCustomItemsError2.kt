/*
 * Reports a failed custom-item deletion: null items and keys, with the exception for code 1800208.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class DirectCallImplDeleteCustomItemsError2(private val handler: CustomItemsHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(null, null, SendBirdException.getSendBirdException(1800208))
}
