package com.sendbird.calls

/**
 * Callbacks for one room, registered through Room.addListener under an identifier. Each remote
 * participant event carries the affected RemoteParticipant. onAudioDeviceChanged may pass a null
 * current device alongside the available set, and onError passes a nullable Participant, so
 * handlers must accept null in both.
 */
interface RoomListener {
    /**
     * Called when a remote participant has entered the [Room``].
     * @param participant [RemoteParticipant``] entered into the room
     */
    fun onRemoteParticipantEntered(participant: RemoteParticipant)

    /**
     * Called when a remote participant has exited from the [Room``].
     * @param participant [RemoteParticipant``] exited from the room
     */
    fun onRemoteParticipantExited(participant: RemoteParticipant)

    /**
     * Called when a remote participant has started its stream to [Room``].
     * @param participant [RemoteParticipant``] started its stream to room
     */
    fun onRemoteParticipantStreamStarted(participant: RemoteParticipant)

    /**
     * Called when remote participant's video settings have changed.
     * @param participant [RemoteParticipant``] that changed its video settings
     */
    fun onRemoteVideoSettingsChanged(participant: RemoteParticipant)

    /**
     * Called when remote participant's audio settings have changed.
     * @param participant [RemoteParticipant``] that changed its audio settings
     */
    fun onRemoteAudioSettingsChanged(participant: RemoteParticipant)

    /**
     * Called when the audio device is connected or disconnected to the device.
     * @param currentAudioDevice current audio device which is selected
     * @param availableAudioDevices set of available audio devices
     */
    fun onAudioDeviceChanged(
            currentAudioDevice: AudioDevice?,
            availableAudioDevices: Set<AudioDevice>
    )

    /**
     * Called when an error occurs on [Room],
     * @param e [SendBirdException``]
     * @param participant [Participant``]
     */
    fun onError(
            e: SendBirdException,
            participant: Participant?
    )
}
