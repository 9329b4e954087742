/*
 * Base for direct-call requests sent as a POST to one endpoint or over the websocket; subclasses
 * supply dataObject, which toJson wraps in a versioned envelope.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

internal abstract class CallRequest(
    private val command: String,
    private val type: String
) : ApiRequest, WebSocketRequest {

    private val version: Int = 1

    override val url: String = "/v1/action/direct_call"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST

    override val isSessionTokenRequired: Boolean = true

    /**
     * Serialized anew on each read rather than cached.
     */
    override val payload: String
        get() = CommandFactory.gson.toJson(toJson())

    /**
     * Fixed once per instance, so every payload from this request carries the same id.
     */
    override val requestId: String = UUID.randomUUID().toString()

    abstract val dataObject: JsonObject

    private fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("version", version)
            addProperty("request_id", requestId)
            addProperty("cmd", command)
            addProperty("type", type)
            add("payload", dataObject)
        }
    }
}
