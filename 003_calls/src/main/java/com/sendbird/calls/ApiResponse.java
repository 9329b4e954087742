package com.sendbird.calls;

/**
 * Marker type; CallResponse also implements it, alongside WebSocketResponse.
 */
interface ApiResponse extends Response {
}
