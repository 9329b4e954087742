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
     * @param room [Room``] whose audio device changed
     * @param currentAudioDevice current audio device which is selected
     * @param availableAudioDevices set of available audio devices
     */
    fun onAudioDeviceChanged(
            room: Room,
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

    /**
     * Called when the local participant's stream is disconnected; it reconnects by itself.
     * @param participant the [LocalParticipant``]
     */
    fun onLocalParticipantDisconnected(participant: LocalParticipant) {}

    /**
     * Called when the local participant's stream is reconnected.
     * @param participant the [LocalParticipant``]
     */
    fun onLocalParticipantReconnected(participant: LocalParticipant) {}

    /**
     * Called when custom items of the [Room``] are updated.
     * @param updatedKeys keys of the updated custom items
     */
    fun onCustomItemsUpdated(updatedKeys: List<String>) {}

    /**
     * Called when custom items of the [Room``] are deleted.
     * @param deletedKeys keys of the deleted custom items
     */
    fun onCustomItemsDeleted(deletedKeys: List<String>) {}

    /**
     * Called when an invitation sent from this room is accepted.
     * @param roomInvitation the accepted [RoomInvitation``]
     */
    fun onInvitationAccepted(roomInvitation: RoomInvitation) {}

    /**
     * Called when an invitation sent from this room is declined.
     * @param roomInvitation the declined [RoomInvitation``]
     */
    fun onInvitationDeclined(roomInvitation: RoomInvitation) {}

    /**
     * Called when an invitation of this room is canceled.
     * @param roomInvitation the canceled [RoomInvitation``]
     */
    fun onInvitationCanceled(roomInvitation: RoomInvitation) {}

    /**
     * Called when the [Room``] is deleted while the local participant is in it.
     */
    fun onDeleted() {}
}
