/*
 * Contract for endpoint states; each hook by default only logs a verbose line, so a state
 * overrides just the events it handles.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.util.Logger

internal interface EndpointState {
    val stateName: String
    fun onCreate() {
        Logger.v("[$stateName] onCreate()")
    }

    fun connect() {
        Logger.v("[$stateName] connect()")
    }

    fun close(shouldDeleteEndpoint: Boolean) {
        Logger.v("[$stateName] close(shouldDeleteEndpoint: $shouldDeleteEndpoint)")
    }
}
