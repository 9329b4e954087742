/*
 * Terminal state: on entry it fires the endpoint's onClosed callback if one is set, and later
 * connect or close calls leave the state unchanged.
 */
package com.sendbird.calls.internal.room.endpoint.state

internal class EndpointClosedState(private val context: EndpointStateContext) : EndpointState {

    override val stateName: String = EndpointClosedState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        context.endpoint.run {
            onClosed?.invoke(this)
        }
    }

    override fun connect() {
        super.connect()

        // Do nothing
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        super.close(shouldDeleteEndpoint)

        // Do nothing
    }
}
