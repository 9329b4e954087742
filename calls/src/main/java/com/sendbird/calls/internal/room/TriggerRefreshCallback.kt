/*
 * Handles the reply to a room fetch. It measures round-trip time from sentAt and logs it with the
 * reason. The returned snapshot is applied to the room only while the room is still entered. Any
 * response that is not a GetRoomResponse, including null, is logged as a failure with the error
 * message, which may be null.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.room.GetRoomResponse
import com.sendbird.calls.internal.util.Logger

internal class TriggerRefreshCallback(
    private val sentAt: Long,
    private val room: RoomImpl,
    private val reason: String,
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(response: Command?, error: SendBirdException?) {
        // Both branches log this value; for example, sentAt 1000 and a current time of 1250 give
        // rtt=250ms.
        val elapsedMs = System.currentTimeMillis() - sentAt
        if (response is GetRoomResponse) {
            Logger.i(
                "[${room.tag()}] refresh response received " +
                    "roomId=${room.roomId} reason=$reason rtt=${elapsedMs}ms"
            )
            // A reply that arrives after exit is logged and dropped, not applied.
            if (room.isEntered()) {
                room.refreshFromSnapshot(response.room)
            } else {
                Logger.v(
                    "[${room.tag()}] refresh response arrived but room already exited " +
                        "reason=$reason — discarding"
                )
            }
        } else {
            Logger.w(
                "[${room.tag()}] refresh FAILED " +
                    "roomId=${room.roomId} reason=$reason rtt=${elapsedMs}ms error=${error?.message}"
            )
        }
    }
}
