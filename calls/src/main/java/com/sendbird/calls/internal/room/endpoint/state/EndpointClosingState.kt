/*
 * Tears an endpoint down: on entry it optionally asks the server to delete the endpoint, then
 * installs its own peer connection listener and closes the peer connection, moving to the closed
 * state once the close is reported. Further connect or close calls are ignored, so a repeated
 * close sends no second delete request.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.command.room.DeleteEndpointRequest
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent

internal class EndpointClosingState(
    private val context: EndpointStateContext,
    private val shouldDeleteEndpoint: Boolean
) : EndpointState {

    override val stateName: String = EndpointClosingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        if (shouldDeleteEndpoint) {
            sendDeleteEndpointRequest()
        }

        val peerConnectionClient = context.endpoint.peerConnectionClient

        peerConnectionClient.peerConnectionClientEvent = object : PeerConnectionClientEvent() {
            override fun onPeerConnectionClosed() {
                context.currentState = EndpointClosedState(context)
            }
        }
        peerConnectionClient.close()
    }

    private fun sendDeleteEndpointRequest() {
        // An endpoint that has no id yet skips the delete request and still closes its peer
        // connection.
        val endpointId = context.endpoint.endpointId ?: return

        val request = DeleteEndpointRequest(
            context.roomContext.roomId,
            context.roomContext.localParticipant.participantId,
            endpointId,
        )

        // The callback is null, so the result is not awaited and closing goes on whatever the
        // server replies.
        context.roomContext.commandSender.send(request, null)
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
