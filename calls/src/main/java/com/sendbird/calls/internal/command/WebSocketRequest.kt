package com.sendbird.calls.internal.command

/**
 * A request that can also travel over the WebSocket. requestId is echoed by the matching
 * response.
 */
internal interface WebSocketRequest : Request {
    val requestId: String
    val isAckRequired: Boolean
}
