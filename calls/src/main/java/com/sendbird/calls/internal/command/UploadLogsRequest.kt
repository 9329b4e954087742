/*
 * Posts collected SDK log entries to the debug-log endpoint with a session token. The payload
 * holds a version, the overflow flag and, when there are entries, a logs array. Each element of
 * that array holds one entry's timestamp, level text and message.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.LogCollector
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UploadLogsRequest(
    private val logs: List<LogCollector.Log>,
    private val isOverflowLogs: Boolean
) : ApiRequest {

    override val url: String
        get() = "/v1/sdk/debug_logs"

    override val method = ApiRequest.HttpRequestMethod.POST

    override val shortLivedToken: String?
        get() = super.shortLivedToken

    override val isSessionTokenRequired = true

    override val payload: String
        get() {
            val payloadObj = JsonObject()
            payloadObj.addProperty("version", version)
            payloadObj.addProperty("is_overflow_logs", isOverflowLogs)

            // With no entries the logs key is left out rather than sent as an empty array.
            if (logs.isNotEmpty()) {
                val logsJsonArray = JsonArray()
                for (log in logs) {
                    val logObj = JsonObject()
                    logObj.addProperty("log_dt", log.timestamp)
                    // The level is sent as its toString text.
                    logObj.addProperty("log_level", log.logLevel.toString())
                    logObj.addProperty("log_message", log.message)
                    logsJsonArray.add(logObj)
                }

                payloadObj.add("logs", logsJsonArray)
            }

            return CommandFactory.gson.toJson(payloadObj)
        }

    /**
     * Declared after payload, but it is read only when payload is built, after construction, so it
     * is already 1 by then.
     */
    private val version = 1

}
