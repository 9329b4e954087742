package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.model.IceConnection
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class ConnectedRequest(
    private val callId: String,
    private val iceConnection: IceConnection,
    private val isReconnect: Boolean
) : DirectCallRequest(
    command = Constants.SGNL,
    type = Constants.TYPE_CONNECTED
) {
    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
            add("connection", iceConnection.toJson())
            addProperty("reconnect", isReconnect)
        }
    }

    override val isAckRequired: Boolean = false

}
