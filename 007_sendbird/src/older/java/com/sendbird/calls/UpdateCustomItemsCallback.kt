/*
 * Applies the reply to a direct call's custom-items update. The returned items are saved on the
 * call, then the items, updated keys and any error go to the handler via runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.UpdateCustomItemsResponse

internal class UpdateCustomItemsCallback(
    private val call: DirectCall,
    private val handler: CustomItemsHandler?
) : Function2<Command?, SendBirdException?, Unit> {
    override fun invoke(response: Command?, e: SendBirdException?) {
        if (response is UpdateCustomItemsResponse) {
            val customItems = response.customItems
            val updatedKeys = response.updatedKeys
            val affectedAt = response.affectedAt

            // Items are saved only when there is no error and the items are non-null, but the
            // handler is notified either way.
            if (e == null && customItems != null) {
                this.call.setCustomItems(customItems, affectedAt)
            }

            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, updatedKeys, e)
            }

            return
        }

        // Any other reply, including null, gives the handler null items and keys with a fixed
        // error.
        SendBirdCall.runOnThreadOption {
            handler?.onResult(
                null, null,  // ToDo: define error constants
                SendBirdException.getSendBirdException(1800208)
            )
        }
    }
}
