/*
 * Reports a failed custom-item deletion: null items and keys, with an exception built from the
 * string "callId".
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class DirectCallImplDeleteCustomItemsError1(private val handler: CustomItemsHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(null, null, SendBirdException.getSendBirdException("callId"))
}
