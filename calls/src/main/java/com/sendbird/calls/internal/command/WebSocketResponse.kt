package com.sendbird.calls.internal.command

internal interface WebSocketResponse : Response {
    /**
     * The request_id of the request being answered; empty if the payload omits it.
     */
    val requestId: String
}
