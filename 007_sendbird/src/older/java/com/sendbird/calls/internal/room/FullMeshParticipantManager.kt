/*
 * Runs a full-mesh room by giving the local participant one send-only WebRTC client and each
 * connected remote participant its own receive-only client. All clients live in
 * peerConnectionClients, first under a random temporary key and then under the endpoint ID the
 * server returns for their offer. connectPeerConnection suspends until a client connects, closes
 * or has its offer rejected. After that, a receive client is attached to its remote participant
 * with retries, and the send client's video resolution is rescaled from the number of connected
 * remotes. Local media toggles are sent to the server, and the local participant is updated from
 * the server's response. When the local participant exits, every client is closed and the
 * coroutine scope is cancelled, so work launched afterwards does not run.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.BuildConfig
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.room.DeleteEndpointRequest
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedResponse
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedResponse
import com.sendbird.calls.internal.command.room.RoomAttachRequest
import com.sendbird.calls.internal.command.room.RoomAttachResponse
import com.sendbird.calls.internal.command.room.RoomConnectedRequest
import com.sendbird.calls.internal.command.room.RoomOfferRequest
import com.sendbird.calls.internal.command.room.RoomOfferResponse
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.pc.PeerConnectionClientStatus
import com.sendbird.calls.internal.pc.Resolution
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.send
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer

internal class FullMeshParticipantManager(
    roomContext: RoomContext,
    listener: ParticipantManagerListener?
) : ParticipantManager(roomContext, listener), ParticipantAction {

    internal companion object {
        private val TAG = FullMeshParticipantManager::class.java.simpleName
    }

    /**
     * Values pair a participant ID with its client. Keys are a UUID while the offer is pending,
     * then the server's endpoint ID. It is a concurrent map because coroutines on
     * Dispatchers.Default and command callbacks read and change it at the same time.
     */
    internal val peerConnectionClients = ConcurrentHashMap<String, ParticipantPeerConnectionClient>()

    /**
     * Has its own Job, so cancel() in onLocalParticipantExited stops pending connections and
     * attach retries together.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Default)

    private var customVideoCapturerField: VideoCapturer? = null
    /**
     * Holds a capturer only while BuildConfig.isRunningOnTest is set. Otherwise the setter stores
     * null and the getter returns null whatever was assigned.
     */
    internal var customVideoCapturer: VideoCapturer?
        get() = if (BuildConfig.isRunningOnTest.get()) {
            customVideoCapturerField
        } else {
            null
        }
        set(value) {
            customVideoCapturerField = if (BuildConfig.isRunningOnTest.get()) {
                value
            } else {
                null
            }
        }

    /**
     * Remotes that are already CONNECTED when the manager is built get a receive client at once.
     * The others get one later through onRemoteParticipantConnected.
     */
    init {
        val participants = roomContext.participantCollection.remoteParticipants
        Logger.v("[$TAG] init() participant size: ${participants.size}")
        for (participant in participants) {
            if (participant.state == ParticipantState.CONNECTED) {
                onRemoteParticipantConnected(participant)
            }
        }
    }

    /**
     * The audio device comes from the send client, so this is null until the local participant has
     * entered.
     */
    override fun getCurrentAudioDevice(): AudioDevice? {
        return sendPcc?.currentAudioDevice
    }

    override fun getAvailableAudioDevices(): Set<AudioDevice> {
        return sendPcc?.availableAudioDevices ?: setOf()
    }

    /**
     * Both a missing send client and a rejected selection report error 1800402. The selection
     * itself runs on the UI thread, and the handler is called through runOnThreadOption.
     */
    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        SendBirdCall.runOnUIThread {
            val ret = sendPcc?.selectAudioDevice(audioDevice) ?: false
            val e = if (ret) null else SendBirdException.getSendBirdException(1800402)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(e)
            }
        }
    }

    /**
     * Creates the only send-only client. The audio manager starts on the UI thread while the
     * connection runs in a coroutine. Resolution is applied only after the client connects,
     * because it is computed from the remotes connected at that moment.
     */
    override fun onLocalParticipantEntered(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantEntered(participant: $participant)")
        participant.participantAction = this
        val pcc = createPeerConnectionClient(true, participant.isAudioEnabled, participant.isVideoEnabled)
        SendBirdCall.runOnUIThread {
            pcc.startAudioManager(true, ::onAudioDeviceChanged)
        }
        coroutineScope.launch {
            val connected = connectPeerConnection(pcc, participant.participantId)
            if (connected) {
                pcc.setVideoResolution(resolution)
            } else {
                listener?.onConnectionFailed(PeerConnectionClient.Direction.SEND_ONLY, participant)
            }
        }
    }

    /**
     * Attachments are cleared before the clients close and the map is emptied. The scope is
     * cancelled last, which also stops any attach retries still waiting.
     */
    override fun onLocalParticipantExited(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantExited(participant: $participant) ${peerConnectionClients.size}")
        participant.participantAction = null
        roomContext.participantCollection.clearAttachedTo()
        peerConnectionClients.values.forEach { it.peerConnectionClient.close() }
        peerConnectionClients.clear()
        coroutineScope.cancel()
    }

    override fun onRemoteParticipantEntered(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantEntered(participant: $participant)")
        participant.participantAction = this
    }

    override fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantExited(participant: $participant)")
        participant.participantAction = null
        val endpointId = participant.attachedTo
        // Closes the client that the server attached to this remote, if there is one.
        peerConnectionClients.remove(endpointId)?.peerConnectionClient?.close()
        // A receive client that is still connecting or not yet attached is found by participant ID.
        peerConnectionClients.entries.filter { it.value.participantId == participant.participantId }.forEach { entry ->
            if (peerConnectionClients.remove(entry.key, entry.value)) entry.value.peerConnectionClient.close()
        }
        // Recomputes resolution from the remotes still in CONNECTED state. For example, going from
        // two connected remotes to one moves the send client from 540P to 720P.
        sendPcc?.setVideoResolution(resolution)

        // Asks the server to drop the endpoint that was attached to the departed remote.
        roomContext.commandSender.send(DeleteEndpointRequest(roomContext.roomId, roomContext.localParticipant.participantId, endpointId))
    }

    /**
     * Each connected remote gets its own receive-only client. Once it connects, it is attached to
     * the remote, and the send client is rescaled because the mesh may have grown.
     */
    override fun onRemoteParticipantConnected(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantConnected(participant: $participant)")
        participant.participantAction = this
        val pcc = createPeerConnectionClient(false, participant.isAudioEnabled, participant.isVideoEnabled)
        coroutineScope.launch {
            val connected = connectPeerConnection(pcc, participant.participantId)
            if (connected) {
                attach(participant.participantId, pcc.peerConnectionId)
                sendPcc?.setVideoResolution(resolution)
            } else {
                listener?.onConnectionFailed(PeerConnectionClient.Direction.RECV_ONLY, participant)
            }
        }
    }

    /**
     * The local view goes to the client found for the local participant (the send client), and a
     * remote view to that remote's receive client. An unknown participant ID does nothing.
     */
    override fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?) {
        Logger.v("[$TAG] setVideoView(participantId: $participantId, isLocal: $isLocal, videoView: $videoView)")
        val pcc = getPccByParticipantId(participantId)
        SendBirdCall.runOnUIThread {
            if (isLocal) {
                pcc?.setLocalVideoView(videoView)
            } else {
                pcc?.setRemoteVideoView(videoView)
            }
        }
    }

    /**
     * The server is told only when a client exists for the ID and setAudioEnabled returns true.
     * The request always names the local participant, whatever participantId is passed. Returns
     * false for an unknown ID.
     */
    override fun muteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] muteMicrophone(participant: $participantId)")
        val application = getPccByParticipantId(participantId)?.setAudioEnabled(false) ?: false
        if (application) {
            val request = ParticipantAudioChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, false)
            roomContext.commandSender.send(request) { response, _ ->
                if (response is ParticipantAudioChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return application
    }

    /**
     * Same flow as muteMicrophone, but it enables audio and reports true to the server.
     */
    override fun unmuteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] unmuteMicrophone(participant: $participantId)")
        val application = getPccByParticipantId(participantId)?.setAudioEnabled(true) ?: false
        if (application) {
            val request = ParticipantAudioChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, true)
            roomContext.commandSender.send(request) { response, _ ->
                if (response is ParticipantAudioChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return application
    }

    /**
     * Same flow as muteMicrophone, applied to video through setVideoEnabled and a
     * ParticipantVideoChangedRequest.
     */
    override fun stopVideo(participantId: String): Boolean {
        Logger.v("[$TAG] stopVideo(participant: $participantId)")
        val application = getPccByParticipantId(participantId)?.setVideoEnabled(false, false) ?: false
        if (application) {
            val request = ParticipantVideoChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, false)
            roomContext.commandSender.send(request) { response, _ ->
                if (response is ParticipantVideoChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return application
    }

    /**
     * Same flow as stopVideo, but it turns video on.
     */
    override fun startVideo(participantId: String): Boolean {
        Logger.v("[$TAG] startVideo(participant: $participantId)")
        val application = getPccByParticipantId(participantId)?.setVideoEnabled(true, false) ?: false
        if (application) {
            val request = ParticipantVideoChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, true)
            roomContext.commandSender.send(request) { response, _ ->
                if (response is ParticipantVideoChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return application
    }

    /**
     * With no client for the participant, the handler receives error 1800401 instead of a camera
     * switch.
     */
    override fun switchCamera(participantId: String, handler: CompletionHandler?) {
        Logger.v("[$TAG] switchCamera(participant: $participantId)")
        val pcc = getPccByParticipantId(participantId)
        if (pcc != null) {
            pcc.switchCamera(handler)
        } else {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(1800401))
            }
        }
    }

    /**
     * Returns the first match in map iteration order. If two clients share a participant ID, which
     * one comes back is not fixed.
     */
    internal fun getPccByParticipantId(participantId: String): PeerConnectionClient? {
        return peerConnectionClients.values.firstOrNull { it.participantId == participantId }?.peerConnectionClient
    }

    /**
     * Picks the first SEND_ONLY client. Only onLocalParticipantEntered creates one.
     */
    internal val sendPcc: PeerConnectionClient?
        get() = peerConnectionClients.filter {
            val direction = it.value.peerConnectionClient.direction
            direction == PeerConnectionClient.Direction.SEND_ONLY
        }.values.firstOrNull()?.peerConnectionClient

    /**
     * Synchronized, so two clients are never built at the same time. The initial audio and video
     * flags are applied before the client is returned.
     */
    @Synchronized
    private fun createPeerConnectionClient(isSendOnly: Boolean, isAudioOn: Boolean, isVideoOn: Boolean): PeerConnectionClient {
        Logger.v("[$TAG] createPeerConnectionClient(isSendOnly: $isSendOnly)")
        val pcc = PeerConnectionClient(
            roomContext.context, true, true, PeerConnectionClientStatus.ACTIVE, null, null, false,
            if (isSendOnly) PeerConnectionClient.Direction.SEND_ONLY else PeerConnectionClient.Direction.RECV_ONLY
        )
        pcc.setAudioEnabled(isAudioOn)
        pcc.setVideoEnabled(isVideoOn, true)
        return pcc
    }

    /**
     * Passes audio manager updates straight to the listener.
     */
    private fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
        Logger.v("[$TAG] onAudioDeviceChanged(selectedAudioDevice: $selectedAudioDevice, availableAudioDevices: $availableAudioDevices)")
        listener?.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices)
    }

    /**
     * Steps down as more remotes are connected: 0 or 1 gives 720P, 2 gives 540P, 3 gives 480P, and
     * 4 or more gives 360P.
     */
    private val resolution: Resolution
        get() {
            val connectedRemoteParticipantCount =
                roomContext.participantCollection.remoteParticipants.filter { it.state == ParticipantState.CONNECTED }.size
            return when (connectedRemoteParticipantCount) {
                0, 1 -> Resolution.RESOLUTION_720P
                2 -> Resolution.RESOLUTION_540P
                3 -> Resolution.RESOLUTION_480P
                else -> Resolution.RESOLUTION_360P
            }
        }

    /**
     * Returns silently if the remote is unknown, the endpoint ID is null or empty, or the client
     * is no longer registered under that endpoint.
     */
    private fun attach(participantId: String, endpointId: String?) {
        Logger.v("[$TAG] attach(participantId: $participantId, endpointId: $endpointId)")
        val participant = roomContext.participantCollection.getRemoteParticipant(participantId) ?: return
        if (endpointId.isNullOrEmpty() || !peerConnectionClients.containsKey(endpointId)) {
            return
        }
        coroutineScope.launch {
            val request = RoomAttachRequest(roomContext.roomId, roomContext.localParticipant.participantId, endpointId, participantId)
            // Up to three attempts, waiting longer after each failure
            repeat(3) {
                // Checked before every attempt, so a client removed while retrying stops the loop.
                if (!peerConnectionClients.containsKey(endpointId)) return@launch
                val (response, e) = roomContext.commandSender.send(request)
                if (e == null && response is RoomAttachResponse) {
                    // Set only on a successful attach. onRemoteParticipantExited later reads it to
                    // find the client to close.
                    participant.attachedTo = endpointId
                    listener?.onAttached(participant)
                    return@launch
                } else {
                    // Reported on the third failure. The loop still waits its final delay before
                    // it ends.
                    if (it == 2) {
                        listener?.onAttachFailed(participant)
                    }
                    // Waits 1000, 2000 and then 3000 ms after the first, second and third
                    // failures.
                    delay(((it + 1) * 1000).toLong())
                }
            }
        }
    }

    /**
     * Registers the client under a temporary UUID, installs the event handler and creates an
     * offer. It resumes true once the client connects with an endpoint ID, or false if the offer
     * fails or the connection closes. Each resuming path first clears peerConnectionClientEvent,
     * so no later callback resumes the continuation a second time.
     */
    internal suspend fun connectPeerConnection(pcc: PeerConnectionClient, participantId: String) = suspendCoroutine { c ->
        Logger.v("[$TAG] connectPeerConnection(pcc: ${pcc.peerConnectionId})")
        val isSendOnly = pcc.direction == PeerConnectionClient.Direction.SEND_ONLY
        val tmpId = UUID.randomUUID().toString()
        val ppcc = ParticipantPeerConnectionClient(participantId, pcc)
        peerConnectionClients[tmpId] = ppcc
        val peerConnectionClientEvent = object : PeerConnectionClientEvent() {
            override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
                val offerRequest =
                    RoomOfferRequest(roomContext.roomId, roomContext.localParticipant.participantId, sdp.description, true, true, isSendOnly)
                roomContext.commandSender.send(offerRequest) { response, e ->
                    if (e == null && response is RoomOfferResponse) {
                        // The client is re-keyed under the endpoint ID before the answer is
                        // applied. The connection therefore cannot complete while the map still
                        // uses the temporary key, and attach's containsKey check succeeds.
                        pcc.peerConnectionId = response.endpointId
                        peerConnectionClients.remove(tmpId)
                        peerConnectionClients[response.endpointId] = ppcc
                        val description = SessionDescription(SessionDescription.Type.ANSWER, response.answerSdp)
                        pcc.setRemoteDescription(description)
                    } else {
                        // A failed offer unregisters and closes the client and reports false. The
                        // caller then notifies onConnectionFailed.
                        peerConnectionClients.remove(tmpId)
                        pcc.peerConnectionClientEvent = null
                        pcc.close()
                        c.resume(false)
                    }
                }
            }

            override fun onPeerConnectionConnected() {
                Logger.v("[$TAG] onPeerConnectionConnected() isSendOnly: $isSendOnly, participant: ${roomContext.localParticipant.participantId}, endpointId: ${pcc.peerConnectionId}")
                // If the connection reports connected before the server's endpoint ID has arrived,
                // the callback is ignored and the coroutine keeps waiting.
                if (pcc.peerConnectionId != null) {
                    if (isSendOnly) {
                        // Only the send side reports the connection to the server, using the
                        // participant ID passed to connectPeerConnection.
                        val request = RoomConnectedRequest(roomContext.roomId, participantId, pcc.peerConnectionId!!)
                        roomContext.commandSender.send(request)
                    }
                    pcc.peerConnectionClientEvent = null
                    c.resume(true)
                }
            }

            override fun onPeerConnectionClosed() {
                Logger.v("[$TAG] onPeerConnectionClosed() isSendOnly: $isSendOnly, participant: ${roomContext.localParticipant.participantId}, endpointId: ${pcc.peerConnectionId}")
                pcc.peerConnectionClientEvent = null
                c.resume(false)
            }
        }
        pcc.peerConnectionClientEvent = peerConnectionClientEvent
        // The send client starts its video source before the offer is created. Under tests, the
        // injected capturer is set on the client first.
        if (isSendOnly) {
            if (BuildConfig.isRunningOnTest.get()) {
                pcc.customVideoCapturer = customVideoCapturer
            }
            pcc.startVideoSource()
        }
        pcc.createOffer()
    }

    /**
     * Returns the first RECV_ONLY client, and only under tests. Otherwise it returns null.
     */
    internal val recvPcc: PeerConnectionClient?
        get() = if (BuildConfig.isRunningOnTest.get()) {
            peerConnectionClients.filter {
                val direction = it.value.peerConnectionClient.direction
                direction == PeerConnectionClient.Direction.RECV_ONLY
            }.values.firstOrNull()?.peerConnectionClient
        } else null
    /**
     * Builds a new list of every registered client, including those still under a temporary key.
     */
    internal val pccs: List<PeerConnectionClient> get() = peerConnectionClients.values.map { it.peerConnectionClient }

    /**
     * Only under tests. It adds the candidate to the client registered under that endpoint ID and
     * does nothing for an unknown ID.
     */
    internal fun addIceCandidate(endpointId: String, candidate: IceCandidate) {
        if (BuildConfig.isRunningOnTest.get()) {
            peerConnectionClients[endpointId]?.peerConnectionClient?.addRemoteIceCandidate(candidate)
        }
    }
}
