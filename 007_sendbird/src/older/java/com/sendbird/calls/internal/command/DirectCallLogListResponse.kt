/*
 * Holds one parsed page of call logs with its paging token; hasNext is private, read through
 * hasNext(), and stays false when has_next is omitted.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallLog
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

    fun hasNext() = hasNext
}
