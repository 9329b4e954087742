package com.sendbird.calls.internal.command

/**
 * Routed each time the WebSocket opens.
 */
internal class WebSocketConnectedCommand : InternalCommand
