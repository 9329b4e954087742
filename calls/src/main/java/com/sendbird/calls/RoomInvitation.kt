package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.room.RoomAcceptedInvitationRequest
import com.sendbird.calls.internal.command.room.RoomCanceledInvitationRequest
import com.sendbird.calls.internal.command.room.RoomDeclinedInvitationRequest
import com.sendbird.calls.internal.util.Logger

/**
 * Represents invitations to the "Room" open group call.
 */
class RoomInvitation internal constructor(
    val roomInvitationId: String,
    val inviter: User,
    val invitee: User,
    val room: Room,
    private val commandSender: CommandSender
) {
    /**
     * Accepts the invitation.
     *
     * @param handler The [CompletionHandler] instance.
     */
    fun accept(handler: CompletionHandler?) {
        // The log names the inviter because accept and decline are sent for the inviter's user ID.
        // cancel logs the invitee because it targets the invitee.
        Logger.i(tag() + "accept(inviter: $inviter, handler: $handler)")
        val req = RoomAcceptedInvitationRequest(room.roomId, inviter.userId)
        // When a response arrives, `e` may be null, so the handler gets a null error. A null error
        // means success.
        commandSender.send(req) { response, e ->
            // Neither a response nor an error means the request failed.
            if (response != null || e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA))
                }
            }
        }
    }

    /**
     * Denies a call invitation.
     *
     * @param handler The [CompletionHandler] instance.
     */
    fun decline(handler: CompletionHandler?) {
        // The inviter's user ID identifies which invitation to decline in this room.
        Logger.i(tag() + "decline(inviter: $inviter, handler: $handler)")
        val req = RoomDeclinedInvitationRequest(room.roomId, inviter.userId)
        commandSender.send(req) { response, e ->
            // Neither a response nor an error means the request failed.
            if (response != null || e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA))
                }
            }
        }
    }

    /**
     * Cancels the invitation sent to the invitee.
     *
     * @param handler The [CompletionHandler] instance.
     */
    fun cancel(handler: CompletionHandler?) {
        Logger.i(tag() + "cancel(invitee: $invitee, handler: $handler)")
        // Cancelling is keyed by the invitee's user ID. This is the side the inviter can withdraw.
        val req = RoomCanceledInvitationRequest(room.roomId, invitee.userId)
        commandSender.send(req) { response, e ->
            // Neither a response nor an error means the request failed.
            if (response != null || e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA))
                }
            }
        }
    }

    private fun tag(): String {
        // The tag includes this instance's `toString()`, so log lines from different invitations
        // can be told apart.
        return RoomInvitation::class.simpleName + ", " + this
    }
}
