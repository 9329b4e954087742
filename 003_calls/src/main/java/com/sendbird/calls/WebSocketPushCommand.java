package com.sendbird.calls;

/**
 * Marker for pushes received over the WebSocket; it declares no members.
 */
interface WebSocketPushCommand extends PushCommand {
}
