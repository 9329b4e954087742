/*
 * Builds the authenticated GET for one user's direct call history, one page at a time; payload is
 * a query string rather than a body, and the next parameter carries the paging token.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.util.toQueryString
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class DirectCallLogListRequest(
    myUserId: String,
    private val myRole: DirectCallUserRole?,
    private val endResults: List<DirectCallEndResult>?,
    private val limit: Int,
    private val nextToken: String?
) : ApiRequest {
    /**
     * The user id is URL-encoded because it is placed inside the path.
     */
    override val url: String = "/v1/users/${urlEncodeUTF8(myUserId)}/calls"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true

    override val payload: String
        get() = with(HashMap<String, String>()) {
            this["type"] = "direct_call"
            this["limit"] = "$limit"
            myRole?.let { this["role"] = "$it" }
            endResults?.let {
                if (it.isNotEmpty()) {
                    val stringBuilder = StringBuilder()
                    for (reason in endResults) {
                        stringBuilder.append(reason.toString())
                        stringBuilder.append(",")
                    }
                    // Each result is followed by a comma, so the last comma is dropped: two
                    // results X and Y give "X,Y".
                    stringBuilder.deleteCharAt(stringBuilder.length - 1)
                    this["end_result"] = stringBuilder.toString()
                }
            }
            nextToken?.let { this["next"] = it }
            this.toQueryString()
        }
}
