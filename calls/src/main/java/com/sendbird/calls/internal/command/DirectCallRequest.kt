/*
 * Wraps a subclass's dataObject in the shared direct call envelope of version, request id, cmd and
 * type, sent as an authenticated POST over the API or the WebSocket.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

internal abstract class DirectCallRequest(
    private val command: String,
    private val type: String
) : ApiRequest, WebSocketRequest {
    private val version = 1
    override val url: String = "/v1/action/direct_call"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * The id is made once per instance, so every read of payload repeats the same request_id.
     */
    override val requestId: String = UUID.randomUUID().toString()

    override val payload: String
        get() = CommandFactory.gson.toJson(toJson())

    private fun toJson(): JsonObject {
        return with(JsonObject()) {
            addProperty("version", version)
            addProperty("request_id", requestId)
            addProperty("cmd", command)
            addProperty("type", type)
            add("payload", dataObject)
            this
        }
    }

    abstract val dataObject: JsonObject
}
