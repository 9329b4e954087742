package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

/**
 * Contract for one room session. enter, exit and selectAudioDevice report completion through an
 * optional handler. Listeners are added and removed by a caller-chosen identifier, and
 * removeListener returns a nullable listener. localParticipant and currentAudioDevice are
 * nullable, so callers must handle their absence.
 */
interface Room {
    /**
     * The ID of the room.
     */
    val roomId: String

    /**
     * State of the room.
     */
    val state: RoomState

    /**
     * Timestamp when the room was created.
     */
    val createdAt: Long

    /**
     * UserId of the creator of the room.
     */
    val createdBy: String

    /**
     * Local Participant of Room.
     */
    val localParticipant: LocalParticipant?

    /**
     * The remote participants entered into room.
     */
    val remoteParticipants: List<RemoteParticipant>

    /**
     * All Participants of assigned in the call which entered the room
     */
    val participants: List<Participant>

    /**
     * The current active audio device which is being used during the call
     */
    val currentAudioDevice: AudioDevice?

    /**
     * The set of available audio devices.
     */
    val availableAudioDevices: Set<AudioDevice>

    /**
     * Enter the room
     * @param params parameters to enter the room
     * @param handler callback listener for enter operation
     */
    fun enter(params: EnterParams, handler: CompletionHandler?)

    /**
     * Exit the room
     * @param handler callback listener for exit operation
     */
    fun exit(handler: CompletionHandler?)

    /**
     * Sets listener for room events.
     * @param identifier of listener
     * @param listener listener to notify about changes of room events
     */
    fun addListener(identifier: String, listener: RoomListener)

    /**
     * Removes listener for room events.
     * @param identifier of listener
     */
    fun removeListener(identifier: String): RoomListener?

    /**
     * Selects audio device which will be used during the call.
     * @param audioDevice the audio device which will be used during the call
     * @param handler callback listener for audio device selection
     */
    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)
}
