package com.sendbird.calls.internal.command

/**
 * A command sent to the server; payload is the text that goes on the wire (body, query string or
 * WebSocket frame).
 */
interface Request : Command {
    val payload: String
}
