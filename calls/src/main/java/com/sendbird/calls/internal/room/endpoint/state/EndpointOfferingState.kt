/*
 * Negotiates an endpoint with the server: it asks the peer connection for a local offer, sends
 * that SDP as a create request when the endpoint has no id or an update request when it has one,
 * then stores the id from the response and moves to the connecting state with the answer SDP. A
 * peer connection error or an unexpected response type moves to the disconnected state without
 * firing the disconnected handler. close moves to closing; connect is ignored.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.command.room.CreateEndpointRequest
import com.sendbird.calls.internal.command.room.CreateEndpointResponse
import com.sendbird.calls.internal.command.room.UpdateEndpointRequest
import com.sendbird.calls.internal.command.room.UpdateEndpointResponse
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

internal class EndpointOfferingState(private val context: EndpointStateContext) : EndpointState {

    override val stateName: String = EndpointOfferingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        createOffer()
    }

    private fun createOffer() {
        val peerConnectionClient = context.endpoint.peerConnectionClient
        // Saved so the earlier listener is restored once the offer or an error arrives.
        val savedListener = peerConnectionClient.peerConnectionClientEvent
        peerConnectionClient.peerConnectionClientEvent = object : PeerConnectionClientEvent() {
            override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
                Logger.v("[$stateName] onLocalDescription()")

                // Restored before the request is sent, so events during the server round trip
                // reach the earlier listener.
                peerConnectionClient.peerConnectionClientEvent = savedListener
                sendEndpointRequest(sdp.description)
            }

            override fun onPeerConnectionError(description: String) {
                Logger.v("[$stateName] onPeerConnectionError(description: $description)")

                peerConnectionClient.peerConnectionClientEvent = savedListener
                Logger.e("[$stateName] connection failed")
                context.execute {
                    context.currentState = EndpointDisconnectedState(context)
                }
            }
        }
        peerConnectionClient.createOffer()
    }

    private fun sendEndpointRequest(sdp: String) {
        val endpointId: String? = context.endpoint.endpointId
        val request = getEndpointRequest(endpointId, sdp)
        // The second callback argument is ignored; only the response type decides between success
        // and failure.
        context.roomContext.commandSender.send(request) { response, _ ->
            val (resEndpointId, answerSdp) = when (response) {
                is CreateEndpointResponse -> {
                    Pair(response.endpointId, response.answerSdp)
                }

                is UpdateEndpointResponse -> {
                    Pair(response.endpointId, response.answerSdp)
                }

                else -> {
                    Logger.e("[$stateName] connection failed")
                    context.execute {
                        context.currentState = EndpointDisconnectedState(context)
                    }
                    return@send
                }
            }
            // The id is stored before the state change, so a later offer on this endpoint goes out
            // as an update and closing can request its deletion.
            context.endpoint.endpointId = resEndpointId
            context.currentState = EndpointConnectingState(context, answerSdp)
        }
    }

    private fun getEndpointRequest(endpointId: String?, sdp: String): RoomRequest {
        // Null and empty ids both lead to a create request carrying the audio and video
        // directions; an update carries only the id and the new SDP.
        return if (endpointId.isNullOrEmpty()) {
            CreateEndpointRequest(
                context.roomContext.roomId,
                context.roomContext.localParticipant.participantId,
                sdp,
                context.endpoint.audioDirection,
                context.endpoint.videoDirection,
            )
        } else {
            UpdateEndpointRequest(
                context.roomContext.roomId,
                context.roomContext.localParticipant.participantId,
                endpointId,
                sdp,
            )
        }
    }

    override fun connect() {
        super.connect()

        // Do nothing
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }
}
