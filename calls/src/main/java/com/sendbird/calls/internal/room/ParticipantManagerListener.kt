package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.RemoteParticipant

/**
 * Events a participant manager reports back to its room: stream and audio-device changes.
 */
internal interface ParticipantManagerListener {
    fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
    fun onAttached(participant: RemoteParticipant)
    fun onLocalParticipantDisconnected(participant: LocalParticipant)
    fun onLocalParticipantReconnected(participant: LocalParticipant)
}
