package com.sendbird.calls.internal

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsResponse

/**
 * Any other response, such as an error reply, gives null items and keys. e is passed
 * through unchanged.
 */
internal class UpdateCustomItemsSuccessAction(
    private val handler: CustomItemsHandler?,
    private val response: Command,
    private val e: SendBirdException?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(
            (response as? UpdateCustomItemsResponse)?.customItems,
            (response as? UpdateCustomItemsResponse)?.updatedKeys,
            e,
        )
    }
}
