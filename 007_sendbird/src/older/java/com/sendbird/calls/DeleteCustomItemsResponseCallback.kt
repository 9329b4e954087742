/*
 * Handles the reply to a delete-custom-items request. When the reply is a
 * DeleteCustomItemsResponse, the call's custom items are refreshed and the handler gets the items,
 * the deleted keys and any error. Any other reply gives the handler only an error. Each handler
 * call goes through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DeleteCustomItemsResponse

internal class DeleteCustomItemsResponseCallback(private val call: DirectCall, private val handler: CustomItemsHandler?): (Command?, SendBirdException?) -> Unit {
    override fun invoke(response: Command?, e: SendBirdException?) {
        if (response is DeleteCustomItemsResponse) {
            val customItems = response.customItems
            val deletedKeys = response.deletedKeys
            val affectedAt = response.affectedAt
            // The call's items are replaced only on success with a non-null map. An error reply
            // still reaches the handler below.
            if (e == null && customItems != null) {
                call.setCustomItems(customItems, affectedAt)
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, deletedKeys, e)
            }
        } else {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(
                    null,
                    null,
                    SendBirdException.getSendBirdException(1800208)
                )
            }
        }
    }
}
