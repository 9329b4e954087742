/*
 * Entered once the peer connection is up: it fires onReconnected when the context flags a
 * reconnect in progress and onConnected otherwise, then listens for reconnection failure and tells
 * the server the endpoint is connected. A reconnection failure moves to the disconnected state
 * with its handler requested, and that state in turn moves to reconnecting. close moves to
 * closing; connect is ignored.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.command.room.RoomConnectedRequest
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger

internal class EndpointConnectedState(private val context: EndpointStateContext) : EndpointState {

    override val stateName: String = EndpointConnectedState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        if (context.isReconnecting) {
            // Cleared before the callback so the next entry into this state reports onConnected
            // unless the flag is set again.
            context.isReconnecting = false
            context.endpoint.run {
                onReconnected?.invoke(this)
            }
        } else {
            context.endpoint.run {
                onConnected?.invoke(this)
            }
        }

        // This replaces the listener the connecting state restored, so from here only reconnection
        // failure is handled.
        context.endpoint.peerConnectionClient.peerConnectionClientEvent =
            object : PeerConnectionClientEvent() {
                override fun onPeerConnectionReconnectionFailed() {
                    Logger.e("[$stateName] connection failed")

                    context.execute {
                        context.currentState = EndpointDisconnectedState(context, true)
                    }
                }
            }

        sendConnectedRequest()
    }

    override fun connect() {
        super.connect()

        // Do nothing
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }

    private fun sendConnectedRequest() {
        // Only an endpoint that sends audio or video reports the connection; a receive-only
        // endpoint returns here.
        if (!context.endpoint.audioDirection.isSendable &&
            !context.endpoint.videoDirection.isSendable) {
            return
        }

        val endpointId = context.endpoint.endpointId ?: return

        val request = RoomConnectedRequest(
            context.roomContext.roomId,
            context.roomContext.localParticipant.participantId,
            endpointId
        )

        context.roomContext.commandSender.send(request, null)
    }
}
