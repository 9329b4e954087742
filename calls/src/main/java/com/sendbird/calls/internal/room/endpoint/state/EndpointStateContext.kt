package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.room.RoomContext
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class EndpointStateContext(val endpoint: Endpoint, val roomContext: RoomContext) {

    internal var currentState: EndpointState = EndpointIdleState(this)
        set(value) {
            // A closing or closed endpoint stays closed. A late reply or timer of an earlier state
            // (an offer answered after the room was left) would otherwise reconnect it forever.
            if ((field is EndpointClosingState || field is EndpointClosedState) && value !is EndpointClosedState) return
            Logger.v("[EndpointStateContext] change state ${field.stateName} >> ${value.stateName}")
            field = value
            field.onCreate()
            if (value is EndpointClosedState) executor.shutdown()
        }

    /**
     * One thread runs queued connect, close and state work in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal var isReconnecting = false

    internal fun connect() = execute {
        currentState.connect()
    }

    internal val isConnected: Boolean
        get() = currentState is EndpointConnectedState

    internal fun close(shouldDeleteEndpoint: Boolean) = execute {
        currentState.close(shouldDeleteEndpoint)
    }

    internal fun execute(runnable: Runnable) {
        // Once the executor is shut down, runnables are dropped without error.
        if (!executor.isShutdown) {
            executor.execute(runnable)
        }
    }
}
