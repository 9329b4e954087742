/*
 * Calls the handler directly, with null items and keys and an exception built from callId; yields
 * null without a handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class UpdateCustomItemsCallIdFailure(
    private val handler: CustomItemsHandler?,
) : Function0<Unit?> {
    override fun invoke(): Unit? =
        handler?.onResult(
            null, null,
            SendBirdException.getSendBirdException("callId")
        )
}
