/*
 * On entry, marks the endpoint as reconnecting and renews its peer connection client on the
 * context's executor. After a jittered delay, it moves the context to the offering state and
 * invokes the endpoint's reconnect callback. If close arrives first, the context's setter ignores
 * the later switch to offering, because a closing endpoint stays closed.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.runDelayed

internal class EndpointReconnectingState(private val context: EndpointStateContext) : EndpointState {

    override val stateName: String = javaClass.simpleName

    override fun onCreate() {
        super.onCreate()
        Logger.d("[EndpointStateContext] onCreate() currentState: ${context.currentState.stateName}")
        context.isReconnecting = true
        context.execute {
            context.endpoint.renewPeerConnectionClient()
            // Retry interval plus a random jitter of up to one second
            val delay = CONNECTION_RETRY_INTERVAL + (0..1000).random()
            // The delay ranges from 5000 to 6000 ms; for example, a jitter of 300 gives 5300 ms.
            runDelayed(delay) {
                context.currentState = EndpointOfferingState(context)
                context.endpoint.onReconnecting?.invoke(context.endpoint)
            }
        }
    }

    override fun connect() {
        super.connect()
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }

    private companion object {
        private const val CONNECTION_RETRY_INTERVAL = 5000L
    }
}
