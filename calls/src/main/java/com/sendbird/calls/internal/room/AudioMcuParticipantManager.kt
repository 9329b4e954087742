/*
 * Manages the participants of a room that carries only audio: the local participant gets one
 * endpoint that both sends and receives, and remote participants get no connection of their own.
 * Entering as the local participant builds and connects this endpoint and routes its events to the
 * listener; exiting closes it and clears it. Audio device, mute and Bluetooth calls go through the
 * endpoint's peer connection client and fall back to empty, false or an error result while no
 * endpoint exists. Video operations do nothing, return false or report a camera error.
 */
package com.sendbird.calls.internal.room

import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger

internal class AudioMcuParticipantManager(
    roomContext: RoomContext,
    listener: ParticipantManagerListener?
) : ParticipantManager(roomContext, listener), ParticipantAction {
    private companion object {
        private val TAG = AudioMcuParticipantManager::class.simpleName
    }

    /**
     * Set only when the local participant enters and reset to null when it exits, so it is null
     * before entry and after exit.
     */
    internal var endpoint: Endpoint? = null

    override val currentAudioDevice: AudioDevice?
        get() = endpoint?.peerConnectionClient?.currentAudioDevice

    override val availableAudioDevices: Set<AudioDevice>
        get() = endpoint?.peerConnectionClient?.availableAudioDevices ?: setOf()

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        // Device selection runs on the UI thread, and the result is handed back through
        // runOnThreadOption; with no endpoint, selected is false and the handler receives
        // ERR_CHANGING_AUDIO_DEVICE.
        SendBirdCall.runOnUIThread {
            val selected = endpoint?.peerConnectionClient?.selectAudioDevice(audioDevice) ?: false
            val e = if (selected) null else SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(e)
            }
        }
    }

    override fun onLocalParticipantEntered(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantEntered(participantId: ${participant.participantId})")
        participant.participantAction = this
        // The starting audio state comes from the participant's isAudioEnabled at entry time.
        endpoint = Endpoint(
            roomContext,
            Direction.SEND_RECV,
            Direction.NONE,
            false,
            participant.isAudioEnabled, false
        )
        // All three callbacks are assigned before connect() is called, so events raised while
        // connecting already reach the listener.
        endpoint?.onDisconnected = { _ ->
            Logger.i("[$TAG] local participant's stream was disconnected.")
            listener?.onLocalParticipantDisconnected(participant)
        }
        endpoint?.onReconnected = { _ ->
            Logger.i("[$TAG] local participant's stream was reconnected.")
            listener?.onLocalParticipantReconnected(participant)
        }
        endpoint?.onAudioDeviceChanged = { currentAudioDevice, availableAudioDevices ->
            listener?.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices)
        }
        endpoint?.connect()
    }

    override fun onLocalParticipantExited(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantExited(participantId: ${participant.participantId})")
        participant.participantAction = null
        // Clearing the field after closing makes later device and mute calls return their defaults
        // instead of using a closed endpoint.
        endpoint?.close(false)
        endpoint = null
    }

    override fun onRemoteParticipantEntered(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantEntered(participantId: ${participant.participantId})")
        // Remote participants also get this manager as their action, but every microphone and
        // Bluetooth method here rejects any id other than the local one.
        participant.participantAction = this
    }

    override fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantExited(participantId: ${participant.participantId})")
        participant.participantAction = null
    }

    override fun onRemoteParticipantConnected(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantConnected(participantId: ${participant.participantId})")
        participant.participantAction = this
    }

    override fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?) {
        Logger.i("[$TAG] setVideoView(participantId: $participantId)")
    }

    override fun muteMicrophone(participantId: String): Boolean {
        Logger.i("[$TAG] muteMicrophone(participantId: $participantId)")
        // Only the local participant's id is accepted; a remote id is logged as an error and gives
        // false without touching the connection.
        if (roomContext.localParticipant.participantId != participantId) {
            Logger.e("[$TAG] muteMicrophone(participantId: $participantId) requested by remote participant.")
            return false
        }
        // Delegates to the inherited overload that takes the peer connection client; with no
        // endpoint or client the result is false.
        return endpoint?.peerConnectionClient?.let { muteMicrophone(it) } ?: false
    }

    override fun unmuteMicrophone(participantId: String): Boolean {
        Logger.i("[$TAG] unmuteMicrophone(participantId: $participantId)")
        if (roomContext.localParticipant.participantId != participantId) {
            Logger.e("[$TAG] unmuteMicrophone(participantId: $participantId) requested by remote participant.")
            return false
        }
        return endpoint?.peerConnectionClient?.let { unmuteMicrophone(it) } ?: false
    }

    override fun fetchBluetoothDevices(participantId: String) {
        Logger.v("[$TAG] updateBluetoothManager(participant: $participantId)")
        // Same local-only rule as muting, but a mismatch simply returns, because the method has no
        // result to report.
        if (roomContext.localParticipant.participantId != participantId) {
            Logger.e("[$TAG] updateBluetoothManager(participantId: $participantId) requested by remote participant.")
            return
        }
        endpoint?.peerConnectionClient?.startBluetoothManager()
    }

    override fun stopVideo(participantId: String): Boolean {
        Logger.i("[$TAG] stopVideo(participantId: $participantId)")
        return false
    }

    override fun startVideo(participantId: String): Boolean {
        Logger.i("[$TAG] startVideo(participantId: $participantId)")
        return false
    }

    override fun switchCamera(participantId: String, handler: CompletionHandler?) {
        Logger.i("[$TAG] switchCamera(participantId: $participantId)")
        // Every call reports ERR_CAMERA_SWITCH, since the endpoint is never given a camera.
        SendBirdCall.runOnThreadOption {
            handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
        }
    }

    override fun resumeVideoCapturer(participantId: String) {
        Logger.i("[$TAG] resumeVideoCapturer(participantId: $participantId)")
    }

    @VisibleForTesting
    override fun makeLocalParticipantDisconnected() {
        // Simulates a connection failure for tests; it does nothing when no endpoint exists.
        endpoint?.onConnectionFailed()
    }
}
