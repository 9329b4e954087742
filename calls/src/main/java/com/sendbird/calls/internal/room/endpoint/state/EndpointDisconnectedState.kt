/*
 * Passing state: on entry it fires onDisconnected only when asked to, as the connected state does
 * on reconnection failure, then moves straight to the reconnecting state. close goes to closing;
 * connect is ignored.
 */
package com.sendbird.calls.internal.room.endpoint.state

internal class EndpointDisconnectedState(
    private val context: EndpointStateContext,
    private val shouldInvokeDisconnectedHandler: Boolean = false
) : EndpointState {

    override val stateName: String = EndpointDisconnectedState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        if (shouldInvokeDisconnectedHandler) {
            context.endpoint.run {
                onDisconnected?.invoke(this)
            }
        }

        context.currentState = EndpointReconnectingState(context)
    }

    override fun connect() {
        super.connect()

        // Do nothing
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }
}
