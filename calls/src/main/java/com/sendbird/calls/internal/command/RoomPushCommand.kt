/*
 * Open base for room push commands read from JSON, holding version, message id, type and room id,
 * with ROOM as the initial call type.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal open class RoomPushCommand : WebSocketPushCommand {
    @SerializedName("version")
    val version = 1

    @SerializedName("message_id")
    override val messageId = ""

    @SerializedName("call_type")
    val callType: CallType = CallType.ROOM

    @SerializedName("type")
    val type: String = ""

    /**
     * Open so that subclasses can supply their own room id.
     */
    @SerializedName("room_id")
    open val roomId: String = ""
}
