/*
 * Represents one peer connection inside a group call room. The constructor builds a peer
 * connection client from the starting on/off flags, and renewal replaces that client while keeping
 * its views, enabled flags and audio device. Connecting, closing and state transitions are passed
 * to an EndpointStateContext, which is created after the first client exists. Attaching sends a
 * RoomAttachRequest with delayed retries, but only once the endpoint has an id, can receive media
 * and is connected.
 */
package com.sendbird.calls.internal.room.endpoint

import androidx.annotation.VisibleForTesting

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.room.RoomAttachRequest
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientFactory
import com.sendbird.calls.internal.pc.PeerConnectionClientStatus
import com.sendbird.calls.internal.room.RoomContext
import com.sendbird.calls.internal.room.endpoint.state.EndpointConnectedState
import com.sendbird.calls.internal.room.endpoint.state.EndpointDisconnectedState
import com.sendbird.calls.internal.room.endpoint.state.EndpointStateContext
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.runDelayed

internal class Endpoint(
    private val roomContext: RoomContext,
    internal val audioDirection: Direction,
    internal val videoDirection: Direction,
    private val isVideoCall: Boolean,
    isAudioOn: Boolean,
    isVideoOn: Boolean
) {
    /**
     * Assigned as the last step of createPeerConnectionClient. Init calls that method before
     * anything else, so the field is set before any other member reads it.
     */
    internal lateinit var peerConnectionClient: PeerConnectionClient
    /**
     * Stays null until assigned from outside. attach refuses to run while it is null or empty, and
     * the log tag shows whatever value it holds at that moment.
     */
    internal var endpointId: String? = null
    /**
     * Written only when an attach response comes back without an exception.
     */
    internal var attachedTo: String? = null
    internal var onClosed: ((Endpoint) -> Unit)? = null
    internal var onConnected: ((Endpoint) -> Unit)? = null
    internal var onReconnecting: ((Endpoint) -> Unit)? = null
    internal var onReconnected: ((Endpoint) -> Unit)? = null
    internal var onDisconnected: ((Endpoint) -> Unit)? = null
    internal var onAudioDeviceChanged: ((AudioDevice?, Set<AudioDevice>) -> Unit)? = null

    private val endpointStateContext: EndpointStateContext

    /**
     * A getter rather than a stored value, so the log prefix picks up an endpointId that is
     * assigned after construction.
     */
    private val tag: String get() = "[Endpoint][$endpointId]"

    init {
        createPeerConnectionClient(
            localSendBirdVideoView = null,
            remoteSendBirdVideoView = null,
            isAudioOn = isAudioOn,
            isVideoOn = isVideoOn,
            currentAudioDevice = null
        )
        // Built after the client so the state context sees an Endpoint that already has
        // peerConnectionClient set.
        endpointStateContext = EndpointStateContext(this, roomContext)
    }

    internal fun renewPeerConnectionClient() {
        Logger.d("[Endpoint] renewPeerConnectionClient()")
        // The views, enabled flags and selected device are read from the old client before it is
        // closed, so the new client starts with the same setup.
        val localSendBirdVideoView = peerConnectionClient.localVideoView
        val remoteSendBirdVideoView = peerConnectionClient.remoteVideoView
        val isAudioOn = peerConnectionClient.peerConnection.isAudioEnabled
        val isVideoOn = peerConnectionClient.peerConnection.isVideoEnabled
        val currentAudioDevice = peerConnectionClient.currentAudioDevice

        peerConnectionClient.close()

        createPeerConnectionClient(
            localSendBirdVideoView = localSendBirdVideoView,
            remoteSendBirdVideoView = remoteSendBirdVideoView,
            isAudioOn = isAudioOn,
            isVideoOn = isVideoOn,
            currentAudioDevice = currentAudioDevice
        )
    }

    internal fun createPeerConnectionClient(
        localSendBirdVideoView: SendBirdVideoView?,
        remoteSendBirdVideoView: SendBirdVideoView?,
        isAudioOn: Boolean,
        isVideoOn: Boolean,
        currentAudioDevice: AudioDevice?
    ) {
        // The client starts with the caller's on/off flags. Starting it disabled and enabling it
        // right after left it disabled: the enable was checked before the queued disable ran.
        val newPeerConnectionClient = PeerConnectionClientFactory.createPeerConnectionClient(
            context = roomContext.context,
            isVideoCall = isVideoCall,
            isGroupCall = true,
            status = PeerConnectionClientStatus.ACTIVE,
            isAudioEnabled = isAudioOn,
            isVideoEnabled = isVideoOn,
            audioDirection = audioDirection,
            videoDirection = videoDirection
        )
        // This block configures newPeerConnectionClient, not the field. It must not depend on the
        // assignment below or on the statements that follow it having run first.
        SendBirdCall.runOnUIThread {
            newPeerConnectionClient.apply {
                if (this@Endpoint.isVideoCall) {
                    setRemoteVideoView(remoteSendBirdVideoView)
                    setLocalVideoView(localSendBirdVideoView)
                }
                // The audio manager and device selection exist only for endpoints that send audio.
                // On first creation currentAudioDevice is null, so no device is selected and the
                // logged result is null.
                if (audioDirection.isSendable) {
                    startAudioManager(this@Endpoint.isVideoCall) { selectedDevice, availableDevices ->
                        this@Endpoint.onAudioDeviceChanged?.invoke(selectedDevice, availableDevices)
                    }
                    val result = currentAudioDevice?.let { selectAudioDevice(currentAudioDevice) }
                    Logger.v("[Endpoint] createPeerConnection(), selectAudioDevice($currentAudioDevice), result: $result")
                }
            }
        }
        newPeerConnectionClient.setAudioEnabled(isAudioOn)
        newPeerConnectionClient.setVideoEnabled(isVideoOn, true)
        // A local video source starts only for video calls whose video direction is sendable.
        if (newPeerConnectionClient.videoDirection.isSendable && isVideoCall) {
            newPeerConnectionClient.startVideoSource()
        }
        // During renewal the field still points at the closed client until this line runs.
        peerConnectionClient = newPeerConnectionClient
    }

    /**
     * Passed to the state context, which decides what connecting means in the current state.
     */
    internal fun connect() {
        endpointStateContext.connect()
    }

    /**
     * Each of the three guards below reports false to the handler at once, without sending
     * anything.
     */
    internal fun attach(participantId: String, completionHandler: (Boolean) -> Unit) {
        Logger.v("$tag attach(participantId: $participantId)")

        val endpointId = endpointId
        if (endpointId.isNullOrEmpty()) {
            Logger.v("$tag endpointId is null or empty.")
            completionHandler.invoke(false)
            return
        }

        if (!audioDirection.isReceivable && !videoDirection.isReceivable) {
            Logger.v("$tag the endpoint is not able to attach because it's not receivable.")
            completionHandler.invoke(false)
            return
        }

        if (endpointStateContext.isConnected.not()) {
            Logger.v("$tag endpoint is not connected yet.")
            completionHandler.invoke(false)
            return
        }

        // Shared by every retry, because the local handler captures it and resends the same
        // request object.
        var retryCounter = 0
        val attachRequest = RoomAttachRequest(
            roomId = roomContext.roomId,
            myParticipantId = roomContext.localParticipant.participantId,
            endpointId = endpointId,
            attachTo = participantId
        )
        // On failure the handler resends itself. The first failure sets the counter to 1 and
        // retries after 1000 ms. The second sets it to 2 and retries after 2000 ms. The third
        // reaches ATTACH_RETRY_COUNTER (3) and reports false. That makes three sends in total.
        fun responseHandler(response: Command?, exception: SendBirdException?) {
            if (exception == null) {
                attachedTo = participantId
                completionHandler.invoke(true)
            } else {
                // Logs the counter before it is incremented, so the first failure shows 0.
                Logger.e("Failed to attach to endpoint. participantId: $participantId, endpointId: ${this.endpointId}. retryCounter: $retryCounter")
                if (++retryCounter == ATTACH_RETRY_COUNTER) {
                    completionHandler.invoke(false)
                } else {
                    runDelayed(retryCounter * 1000L) {
                        roomContext.commandSender.send(attachRequest, ::responseHandler)
                    }
                }
            }
        }

        roomContext.commandSender.send(attachRequest, ::responseHandler)
    }

    /**
     * The flag goes straight to the state context's close.
     */
    internal fun close(shouldDeleteEndpoint: Boolean) {
        endpointStateContext.close(shouldDeleteEndpoint)
    }

    @VisibleForTesting
    internal fun onConnectionFailed() {
        // Read before execute replaces the state. The disconnected handler is then requested only
        // when the endpoint was connected at the moment of failure.
        val shouldInvokeOnDisconnected: Boolean = when (endpointStateContext.currentState) {
            is EndpointConnectedState -> true
            else -> false
        }
        endpointStateContext.execute {
            endpointStateContext.currentState = EndpointDisconnectedState(
                context = endpointStateContext,
                shouldInvokeDisconnectedHandler = shouldInvokeOnDisconnected
            )
        }
    }

    @VisibleForTesting
    internal val isReconnecting: Boolean get() = endpointStateContext.isReconnecting

    private companion object {
        @Deprecated("")
        private const val ATTACH_RETRY_COUNTER = 3
    }
}
