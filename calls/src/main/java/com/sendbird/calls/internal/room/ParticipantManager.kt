/*
 * Handles the local participant's microphone state for a room and leaves audio device selection
 * and forced disconnection to subclasses. Mute and unmute first toggle audio on the given
 * PeerConnectionClient. Only when that succeeds do they tell the server through roomContext's
 * commandSender. The server's reply then refreshes the local participant.
 */
package com.sendbird.calls.internal.room

import androidx.annotation.VisibleForTesting

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedResponse
import com.sendbird.calls.internal.pc.PeerConnectionClient

internal abstract class ParticipantManager(
    internal val roomContext: RoomContext,
    internal val listener: ParticipantManagerListener?
) : InternalRoomEventListener {
    abstract fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)
    abstract val currentAudioDevice: AudioDevice?
    abstract val availableAudioDevices: Set<AudioDevice>

    internal fun muteMicrophone(pcc: PeerConnectionClient): Boolean {
        val isSuccess = pcc.setAudioEnabled(false)

        // The server is contacted only when the local toggle worked, and the returned Boolean
        // reflects the local toggle alone, never the server's reply.
        if (isSuccess) {
            roomContext.commandSender.send(
                ParticipantAudioChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, false)
            ) { command, ex ->
                if (command is ParticipantAudioChangedResponse) {
                    // An error or a response of another type leaves the local participant record
                    // unchanged, even though the track state has already changed.
                    roomContext.localParticipant.update(command.localParticipant)
                }
            }
        }
        return isSuccess
    }

    /**
     * Works like muteMicrophone, with audio enabled and true sent in the request.
     */
    internal fun unmuteMicrophone(pcc: PeerConnectionClient): Boolean {
        val isSuccess = pcc.setAudioEnabled(true)

        if (isSuccess) {
            roomContext.commandSender.send(
                ParticipantAudioChangedRequest(roomContext.roomId, roomContext.localParticipant.participantId, true)
            ) { command, ex ->
                if (command is ParticipantAudioChangedResponse) {
                    roomContext.localParticipant.update(command.localParticipant)
                }
            }
        }
        return isSuccess
    }

    @VisibleForTesting
    internal abstract fun makeLocalParticipantDisconnected()
}
