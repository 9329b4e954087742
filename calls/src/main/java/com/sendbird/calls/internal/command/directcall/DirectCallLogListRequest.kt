/*
 * Describes a GET for one page of a user's direct-call history; it requires a session token. It
 * names DirectCallLogListResponse as the type the reply is parsed into. The payload is a query
 * string made from a fixed type, the limit, and an optional role, end results and next token.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.toQueryString
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class DirectCallLogListRequest(
    myUserId: String,
    private val myRole: DirectCallUserRole?,
    private val endResults: List<DirectCallEndResult>?,
    private val limit: Int,
    private val nextToken: String?,
) : ApiRequest, Respondable<DirectCallLogListResponse> {
    /**
     * The user id is URL-encoded so characters such as "/" or spaces cannot change the path.
     */
    override val url: String =
        "/v1/users/${myUserId.urlEncodeUTF8()}/calls"

    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET

    override val isSessionTokenRequired: Boolean = true

    override val payload: String
        get() {
            val params = hashMapOf<String, String>().apply {
                put("type", "direct_call")
                put("limit", limit.toString())
                // The role parameter is left out when myRole is null.
                myRole?.let { put("role", it.toString()) }
                endResults?.let {
                    // End results are joined with commas: each item gets a trailing comma, and the
                    // last comma is removed. For example, X and Y give "X,Y". The emptiness check
                    // keeps deleteCharAt(-1) from running on an empty builder.
                    if (it.isNotEmpty()) {
                        val sb = StringBuilder()
                        it.forEach { endResult ->
                            sb.append(endResult.toString())
                            sb.append(",")
                        }
                        sb.deleteCharAt(sb.length - 1)
                        put("end_result", sb.toString())
                    }
                }
                nextToken?.let { put("next", it) }
            }
            return params.toQueryString()
        }

    override val responseClass: Class<DirectCallLogListResponse>
        get() = DirectCallLogListResponse::class.java
}
