/*
 * Applies the server's answer SDP to the peer connection and waits for the outcome: a connected
 * event moves to the connected state, while a close or error moves to the disconnected state
 * without firing the disconnected handler. The listener that was set before entry is saved and put
 * back as soon as any of these three events arrives, so the temporary listener handles one outcome
 * only.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

internal class EndpointConnectingState(
    private val context: EndpointStateContext,
    private val sdp: String
) : EndpointState {

    override val stateName: String = EndpointConnectingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()

        setRemoteDescription(sdp)
    }

    private fun setRemoteDescription(sdp: String) {
        val peerConnectionClient = context.endpoint.peerConnectionClient
        val savedListener = peerConnectionClient.peerConnectionClientEvent
        peerConnectionClient.peerConnectionClientEvent = object : PeerConnectionClientEvent() {
            override fun onPeerConnectionConnected() {
                peerConnectionClient.peerConnectionClientEvent = savedListener

                context.currentState = EndpointConnectedState(context)
            }

            override fun onPeerConnectionClosed() {
                peerConnectionClient.peerConnectionClientEvent = savedListener

                Logger.e("[$stateName] connection failed")
                // Failure paths set the state inside context.execute, while the connected path
                // assigns it directly.
                context.execute {
                    context.currentState = EndpointDisconnectedState(context)
                }
            }

            override fun onPeerConnectionError(description: String) {
                peerConnectionClient.peerConnectionClientEvent = savedListener

                Logger.e("[$stateName] connection failed")
                context.execute {
                    context.currentState = EndpointDisconnectedState(context)
                }
            }
        }
        // The SDP is applied as an answer because it is the server's reply to the offer sent from
        // the offering state.
        peerConnectionClient.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    override fun connect() {
        super.connect()

        // Do nothing
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }
}
