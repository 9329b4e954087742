/*
 * Handles the reply to a hold command: a successful HoldResponse updates the call's relayed flag
 * and its set of holders and raises a hold event, and the caller's handler always gets the error,
 * null on success.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.util.addIfNotNull

internal class DirectCallImplHoldRunnable(private val directCall: DirectCallImpl, private val handler: CompletionHandler?) :
    (Command?, SendBirdException?) -> Unit {
    override fun invoke(response: Command?, e: SendBirdException?) {
        if (e == null && response is HoldResponse) {
            directCall.wasHoldCommandRelayed = response.isRelayed
            val holdedByUserIdColl = if (response.isRelayed) {
                // When relayed, the local user joins the call's current holders; a null local user
                // id leaves the set unchanged.
                val coll = directCall.holdedBy.toMutableSet().apply { addIfNotNull(directCall.localUser?.userId) }
                coll
            } else {
                response.holdedBy
            }
            val holdedByUserIds = holdedByUserIdColl.toSet()
            directCall.onHoldEvent(true, true, holdedByUserIds)
        }
        // The handler runs through runOnThreadOption whichever branch was taken.
        SendBirdCall.runOnThreadOption {
            handler?.onResult(e)
        }
    }
}
