/*
 * Asks the server, by GET with the session token, for the signals that a list of direct calls
 * missed, sending the call ids as a query string.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.toQueryString

internal class CommandListRequest(private val callIds: List<String>) :
    ApiRequest, Respondable<CommandListResponse> {
    override val url: String = "/v1/direct_calls/missed_signal"
    override val method: HttpRequestMethod = HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true

    override val payload: String get() {
        // With no ids the query string is empty, which also keeps deleteCharAt from running on an
        // empty builder.
        return if (callIds.isNotEmpty()) {
            val query = HashMap<String, String>()
            val callIdsString = StringBuilder()
            callIds.forEach { callIdsString.append("${it},") }
            // Drops the trailing comma, so ids a and b become "a,b".
            callIdsString.deleteCharAt(callIdsString.length - 1)
            query["call_ids"] = callIdsString.toString()
            query.toQueryString()
        } else {
            ""
        }
    }

    override val responseClass: Class<*> get() {
        return CommandListResponse::class.java
    }
}
