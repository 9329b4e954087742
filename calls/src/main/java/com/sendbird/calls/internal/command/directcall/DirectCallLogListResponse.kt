/*
 * Holds one page of call logs parsed by Gson, the token for the next page, and a has_next flag
 * read through hasNext(). Private setters keep these values read-only outside the class.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DirectCallLogListResponse : ApiResponse {
    @SerializedName("calls")
    internal var callLogs: List<DirectCallLog>? = null
        private set

    @SerializedName("next")
    internal var nextToken: String? = null
        private set

    @SerializedName("has_next")
    private var hasNext: Boolean = false

    fun hasNext(): Boolean {
        return hasNext
    }
}
