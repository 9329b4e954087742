/*
 * Waits with nothing done on entry: connect starts negotiation by moving to the offering state,
 * and close goes straight to closing, passing the delete flag along.
 */
package com.sendbird.calls.internal.room.endpoint.state

internal class EndpointIdleState(private val context: EndpointStateContext) : EndpointState {

    override val stateName: String = EndpointIdleState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        // Do nothing
    }

    override fun connect() {
        super.connect()

        context.currentState = EndpointOfferingState(context)
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        super.close(shouldDeleteEndpoint)

        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }
}
