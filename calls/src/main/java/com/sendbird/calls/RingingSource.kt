/*
 * Maps ringing-source strings to constants; from ignores case, so "WS" gives WEBSOCKET, and
 * unknown or null input gives null.
 */
package com.sendbird.calls

enum class RingingSource(val value: String) {

    PUSH("push"),
    RETRIEVAL("cmd_retrieving"),
    WEBSOCKET("ws");

    companion object {
        internal fun from(s : String?): RingingSource? {
            return values().firstOrNull { v -> v.value.equals(s, true) }
        }
    }
}
