package com.sendbird.calls.internal.pc

/**
 * ACTIVE carries the call; PREPARING is connecting to take over from it; INACTIVE is closed.
 */
enum class PeerConnectionClientStatus {
    ACTIVE,
    PREPARING,
    INACTIVE
}
