/*
 * Keeps one WebRTC endpoint per participant of a full-mesh room, in a concurrent map keyed by
 * participant id. The local participant gets a send-only endpoint and each connected remote
 * participant a receive-only one. Participant lifecycle callbacks create, connect and close these
 * endpoints, and endpoint callbacks re-tune the local sending resolution to the number of
 * connected remote participants and attach remote endpoints to their participants. A video view
 * requested before its endpoint exists is buffered in a second map, then replayed when the
 * endpoint is registered or discarded on unbind or exit. Per-participant media actions are passed
 * to the matching endpoint's peer connection client.
 */
package com.sendbird.calls.internal.room

import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.BuildConfig
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedResponse
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.Resolution
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.IceCandidate
import org.webrtc.VideoCapturer

/**
 * Acts as the ParticipantAction for every participant it sees, so per-participant media calls are
 * routed back through the endpoint map below.
 */
internal class FullMeshParticipantManager(
    roomContext: RoomContext,
    listener: ParticipantManagerListener?
) : ParticipantManager(roomContext, listener), ParticipantAction {

    /**
     * Holds the local send endpoint and all remote receive endpoints together; emptied as a whole
     * when the local participant exits.
     */
    private val endpoints = ConcurrentHashMap<String, Endpoint>()

    // Video views set before their endpoint exists; replayed once the endpoint is registered.
    private val pendingVideoViews = ConcurrentHashMap<String, SendBirdVideoView>()

    /**
     * Audio device state comes only from the send endpoint, so this is null until the local
     * participant has entered and after it exits.
     */
    override val currentAudioDevice: AudioDevice?
        get() = sendEndpoint?.peerConnectionClient?.currentAudioDevice

    /**
     * Falls back to an empty set whenever there is no send endpoint or no client.
     */
    override val availableAudioDevices: Set<AudioDevice>
        get() = sendEndpoint?.peerConnectionClient?.availableAudioDevices ?: emptySet()

    internal fun getEndpointByParticipantId(participantId: String): Endpoint? {
        // Scans the entries for an exact key match; the result is the same as a map lookup, and
        // null when the id is unknown.
        return endpoints.entries.find { it.key == participantId }?.value
    }

    internal val sendEndpoint: Endpoint?
        get() {
            // Picks the send endpoint by its audio direction rather than by the local participant
            // id; the first SEND_ONLY endpoint wins, else null.
            val endpoint = endpoints.values.firstOrNull { it.audioDirection == Direction.SEND_ONLY }
            Logger.v("[$TAG] getSendEndpoint() result: $endpoint")
            return endpoint
        }

    private val resolution: Resolution
        get() {
            // Recomputed on every read, counting only remote participants in CONNECTED state.
            // Example: 0 or 1 gives 720p, 2 gives 540p, 3 gives 480p, 4 or more gives 360p.
            val connectedRemoteParticipantCount = roomContext.participantCollection.getRemoteParticipants()
                .filter { it.state == ParticipantState.CONNECTED }
                .count()
            return when {
                connectedRemoteParticipantCount <= 1 -> Resolution.RESOLUTION_720P
                connectedRemoteParticipantCount == 2 -> Resolution.RESOLUTION_540P
                connectedRemoteParticipantCount == 3 -> Resolution.RESOLUTION_480P
                else -> Resolution.RESOLUTION_360P
            }
        }

    /**
     * Only test builds keep a capturer here; otherwise reads return null and any written value is
     * replaced by null.
     */
    internal var customVideoCapturer: VideoCapturer? = null
        get() = if (BuildConfig.isRunningOnTest.get()) field else null
        set(value) {
            field = if (BuildConfig.isRunningOnTest.get()) value else null
        }

    /**
     * Remote participants already connected when the manager is built get receive endpoints
     * through the same path as later connections.
     */
    init {
        val participants = roomContext.participantCollection.getRemoteParticipants()
        Logger.v("[$TAG] init() participant size: ${participants.size}")
        participants.forEach {
            if (it.state == ParticipantState.CONNECTED) {
                onRemoteParticipantConnected(it)
            }
        }
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        // Runs the device switch on the UI thread. A missing send endpoint or client counts as
        // failure, and the handler gets an ERR_CHANGING_AUDIO_DEVICE exception on failure and null
        // on success.
        SendBirdCall.runOnUIThread {
            val result = sendEndpoint?.peerConnectionClient?.selectAudioDevice(audioDevice) ?: false
            val e = if (!result) SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE) else null
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
    }

    override fun onLocalParticipantEntered(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantEntered(participant: $participant)")
        // The action is bound before the duplicate check, so a repeated entry still rebinds the
        // participant to this manager.
        participant.participantAction = this
        if (endpoints.containsKey(participant.participantId)) {
            Logger.v("[$TAG] onLocalParticipantEntered() ignore the event because endpoint already exists.")
            return
        }
        val endpoint = Endpoint(
            roomContext, Direction.SEND_ONLY, Direction.SEND_ONLY,
            true, participant.isAudioEnabled, participant.isVideoEnabled
        )
        // The endpoint must be in the map before the replay, since setVideoView looks it up there
        // and would otherwise buffer the view again.
        endpoints[participant.participantId] = endpoint
        replayPendingVideoViewIfAny(participant.participantId, isLocal = true)

        // Connected
        endpoint.onConnected = {
            it.peerConnectionClient.setVideoResolution(resolution)
        }
        // Reconnecting
        endpoint.onReconnecting = {
            Logger.i("[$TAG] local participant's stream is reconnecting.")
        }

        // Reconnected
        endpoint.onReconnected = {
            Logger.i("[$TAG] local participant's stream was reconnected.")
            listener?.onLocalParticipantReconnected(participant)
        }
        // Disconnected
        endpoint.onDisconnected = {
            Logger.i("[$TAG] local participant's stream was disconnected.")
            listener?.onLocalParticipantDisconnected(participant)
        }
        // The listener is checked once here; with no listener, audio device changes from this
        // endpoint are not forwarded.
        listener?.let {
            endpoint.onAudioDeviceChanged = { currentAudioDevice, availableAudioDevices ->
                it.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices)
            }
        }
        // Connecting only after every callback is set means no connection event can arrive with a
        // handler still missing.
        endpoint.connect()
    }

    override fun onLocalParticipantExited(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantExited(participant: $participant)")
        participant.participantAction = null
        // Attachments are cleared before closing so no participant stays linked to a closed
        // endpoint.
        roomContext.participantCollection.clearAttachedTo()
        // Local exit closes every endpoint with shouldDeleteEndpoint = false, unlike a remote
        // exit, which passes true.
        endpoints.forEach { it.value.close(shouldDeleteEndpoint = false) }
        endpoints.clear()
        if (pendingVideoViews.isNotEmpty()) {
            Logger.i("[$TAG] onLocalParticipantExited() clearing ${pendingVideoViews.size} pending videoView(s)")
            // Clearing the buffer keeps views from this session from being replayed into endpoints
            // created later.
            pendingVideoViews.clear()
        }
    }

    override fun onRemoteParticipantEntered(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantEntered(participant: $participant)")
        // Entering only binds the action; the receive endpoint is created later, when the
        // participant connects.
        participant.participantAction = this
    }

    override fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantExited(participant: $participant)")
        participant.participantAction = null
        // Removes and closes the endpoint in one step; nothing happens if the participant never
        // had one.
        endpoints.remove(participant.participantId)?.close(shouldDeleteEndpoint = true)
        val bufferedView = pendingVideoViews.remove(participant.participantId)
        if (bufferedView != null) {
            Logger.i("[$TAG] onRemoteParticipantExited() discarded buffered videoView for " +
                    "participant=${participant.participantId} (participant left before endpoint registration)")
        }
        // Recomputes the sending resolution after the change in participants and applies it when a
        // send endpoint exists.
        sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
    }

    private fun replayPendingVideoViewIfAny(participantId: String, isLocal: Boolean) {
        // Removing before replaying means each buffered view is replayed at most once;
        // setVideoView's own removal then finds nothing.
        val buffered = pendingVideoViews.remove(participantId) ?: return
        Logger.w("[$TAG] REPLAY pending videoView for participant=$participantId " +
                "isLocal=$isLocal (endpoint just registered, race recovered) " +
                "t=${System.currentTimeMillis()}")
        setVideoView(participantId, isLocal, buffered)
    }

    override fun onRemoteParticipantConnected(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantConnected(participant: $participant)")
        participant.participantAction = this
        // Guards against a second endpoint for the same participant, for example when init and a
        // later connect event both fire.
        if (endpoints.containsKey(participant.participantId)) {
            Logger.v("[$TAG] onRemoteParticipantConnected() ignore the event because endpoint already exists.")
            return
        }
        // Both audio and video are receive-only, which keeps this endpoint from ever matching the
        // sendEndpoint lookup.
        val endpoint = Endpoint(
            roomContext, Direction.RECV_ONLY, Direction.RECV_ONLY,
            true, participant.isAudioEnabled, participant.isVideoEnabled
        )
        endpoints[participant.participantId] = endpoint
        replayPendingVideoViewIfAny(participant.participantId, isLocal = false)

        // Connected
        endpoint.onConnected = { connected ->
            sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
            connected.attach(participant.participantId) { isAttached ->
                if (isAttached) {
                    // The listener hears only of a successful attach; a failed attach is just
                    // logged and is not retried here.
                    listener?.onAttached(participant)
                } else {
                    Logger.w("[$TAG] attaching remote participant[${participant.participantId}] " +
                            "to endpoint[${connected.endpointId}] failed")
                }
            }
        }

        // Reconnecting
        endpoint.onReconnecting = {
            Logger.i("[$TAG] remote participant[${participant.participantId}]'s stream is reconnecting.")
        }

        // Reconnected
        endpoint.onReconnected = { reconnected ->
            sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
            if (reconnected.attachedTo.isNullOrEmpty()) {
                // Re-attaches only when the reconnected endpoint has no attachment, so an endpoint
                // that kept its attachment is not attached twice.
                reconnected.attach(participant.participantId) { isAttached ->
                    if (isAttached) {
                        listener?.onAttached(participant)
                    } else {
                        Logger.w("[$TAG] attaching remote participant[${participant.participantId}] " +
                                "to endpoint[${reconnected.endpointId}] failed")
                    }
                }
            }
            Logger.i("[$TAG] remote participant[${participant.participantId}]'s stream was reconnected.")
        }
        // As with the local endpoint, connect comes last so that all callbacks are in place.
        endpoint.connect()
    }

    override fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?) {
        Logger.v("[$TAG] setVideoView(participantId: $participantId, isLocal: $isLocal, videoView: $videoView)")
        val endpoint = getEndpointByParticipantId(participantId)
        if (endpoint == null) {
            if (videoView != null) {
                // Only the latest view per participant is buffered; a later bind before
                // registration replaces the earlier one.
                pendingVideoViews[participantId] = videoView
                // Re-checks after buffering: if the endpoint was registered between the first
                // lookup and the put, its replay may already have run, and this replays the view
                // instead of leaving it stranded.
                if (getEndpointByParticipantId(participantId) != null) replayPendingVideoViewIfAny(participantId, isLocal)
                Logger.w("[$TAG] setVideoView() endpoint not yet registered for participant=$participantId " +
                        "\u2014 BUFFERED for retry on endpoint registration t=${System.currentTimeMillis()}")
            } else {
                // An unbind cancels a still-buffered bind so that it is not replayed later.
                val cancelled = pendingVideoViews.remove(participantId)
                if (cancelled != null) {
                    Logger.v("[$TAG] setVideoView(null) discarded buffered videoView for participant=$participantId " +
                            "(unbind intent overrides earlier buffered bind)")
                }
            }
            // Stops here so the UI-thread call below only ever runs with a registered endpoint.
            return
        }
        // Normal path: endpoint is registered. Drop any stale pending entry so it doesn't replay.
        val dropped = pendingVideoViews.remove(participantId)
        if (dropped != null) {
            Logger.v("[$TAG] setVideoView() cleared stale pending entry for $participantId (normal path won)")
        }
        // The view, possibly null, goes to the local or remote slot of the client depending on
        // isLocal, on the UI thread.
        SendBirdCall.runOnUIThread { if (isLocal) endpoint.peerConnectionClient.setLocalVideoView(videoView) else endpoint.peerConnectionClient.setRemoteVideoView(videoView) }
    }

    override fun muteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] muteMicrophone(participant: $participantId)")
        // Returns false when the participant has no endpoint; otherwise uses the overload that
        // takes the peer connection client.
        val client = getEndpointByParticipantId(participantId)?.peerConnectionClient ?: return false
        return this@FullMeshParticipantManager.muteMicrophone(client)
    }

    override fun unmuteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] unmuteMicrophone(participant: $participantId)")
        // Same lookup and false-on-missing rule as muting.
        val client = getEndpointByParticipantId(participantId)?.peerConnectionClient ?: return false
        return this@FullMeshParticipantManager.unmuteMicrophone(client)
    }

    override fun resumeAudioTrack(participantId: String) {
        Logger.v("[$TAG] resumeAudioTrack(participant: $participantId)")
        // Silently does nothing when the participant has no endpoint.
        getEndpointByParticipantId(participantId)?.peerConnectionClient?.resumeAudioTrack()
    }

    override fun fetchBluetoothDevices(participantId: String) {
        Logger.v("[$TAG] updateBluetoothManager(participant: $participantId)")
        // Starts the client's Bluetooth manager for the participant's endpoint, if there is one.
        getEndpointByParticipantId(participantId)?.peerConnectionClient?.startBluetoothManager()
    }

    override fun stopVideo(participantId: String): Boolean {
        Logger.v("[$TAG] stopVideo(participant: $participantId)")
        // Yields false when there is no endpoint or the client does not apply the change. Only an
        // applied change is reported to the server, and the request carries the local
        // participant's id; a ParticipantVideoChangedResponse updates the local participant, and
        // errors are ignored.
        var isApplied = getEndpointByParticipantId(participantId)?.peerConnectionClient?.setVideoEnabled(isEnabled = false, isInitialValue = true) ?: false
        if (isApplied) {
            roomContext.commandSender.send(ParticipantVideoChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, false)) { response: Command?, _: SendBirdException? ->
                if (response is ParticipantVideoChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return isApplied
    }

    override fun startVideo(participantId: String): Boolean {
        Logger.v("[$TAG] startVideo(participant: $participantId)")
        // Mirrors stopVideo with video enabled: the request goes out only when the client applied
        // the change.
        var isApplied = getEndpointByParticipantId(participantId)?.peerConnectionClient?.setVideoEnabled(isEnabled = true, isInitialValue = true) ?: false
        if (isApplied) {
            roomContext.commandSender.send(ParticipantVideoChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, true)) { response: Command?, _: SendBirdException? ->
                if (response is ParticipantVideoChangedResponse) {
                    roomContext.localParticipant.update(response.localParticipant)
                }
            }
        }
        return isApplied
    }

    override fun switchCamera(participantId: String, handler: CompletionHandler?) {
        Logger.v("[$TAG] switchCamera(participant: $participantId)")
        val endpoint = getEndpointByParticipantId(participantId)
        // The client's switchCamera is handed the handler and reports the result itself.
        if (endpoint != null) {
            endpoint.peerConnectionClient.switchCamera(handler)
        } else {
            // With no endpoint, the handler still gets a result, null, with no error.
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
        }
    }

    override fun resumeVideoCapturer(participantId: String) {
        Logger.v("[$TAG] resumeVideoCapturer(participant: $participantId)")
        getEndpointByParticipantId(participantId)?.peerConnectionClient?.resumeVideoCapturer()
    }

    @VisibleForTesting
    override fun makeLocalParticipantDisconnected() {
        // Simulates a failed connection on the local participant's endpoint; does nothing if it
        // has none.
        endpoints[roomContext.localParticipant.participantId]?.onConnectionFailed()
    }

    /**
     * Returns the first receive-only client, and only in test builds; otherwise null.
     */
    internal fun getRecvPcc(): PeerConnectionClient? = if (BuildConfig.isRunningOnTest.get()) {
        endpoints.values.firstOrNull { it.audioDirection == Direction.RECV_ONLY }?.peerConnectionClient
    } else null

    /**
     * Lists the clients of all endpoints in the map, in the map's iteration order.
     */
    internal fun getPccs(): List<PeerConnectionClient?> = endpoints.values.map { it.peerConnectionClient }

    internal fun addIceCandidate(endpointId: String, candidate: IceCandidate) {
        Logger.d("[$TAG] $this addIceCandidate(endpointId: $endpointId, candidate: $candidate)")
        // Only in test builds is the candidate added, to the endpoint whose endpointId matches;
        // with no match it is dropped.
        if (BuildConfig.isRunningOnTest.get()) {
            endpoints.values.find { it.endpointId == endpointId }?.peerConnectionClient?.addRemoteIceCandidate(candidate) ?: return
        }
    }

    private companion object {
        /**
         * Prefix used in every log line of this class.
         */
        private val TAG = FullMeshParticipantManager::class.java.simpleName
    }
}
