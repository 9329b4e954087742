package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.RoomInvitationHandler

/**
 * Contract for one room session. enter and selectAudioDevice report completion through an
 * optional handler, and exit throws when the room was not entered. Listeners are added and removed by a caller-chosen identifier, and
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
     * Type of the room.
     */
    val type: RoomType

    /**
     * Custom items of the room, as last received from the server.
     */
    val customItems: Map<String, String>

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
     * @throws SendBirdException if the room has not been entered
     */
    @Throws(SendBirdException::class)
    fun exit()

    /**
     * Deletes the room.
     * @param handler callback listener for delete operation
     */
    fun delete(handler: CompletionHandler?)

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
     * Removes all listeners for room events.
     */
    fun removeAllListeners()

    /**
     * Selects audio device which will be used during the call.
     * @param audioDevice the audio device which will be used during the call
     * @param handler callback listener for audio device selection
     */
    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)

    /**
     * Updates or inserts custom items of the room.
     * @param customItems custom items to update or insert
     * @param handler callback listener with the room's custom items and the updated keys
     */
    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?)

    /**
     * Deletes custom items of the room; null or empty keys delete all of them.
     * @param customItemKeys keys of the custom items to delete
     * @param handler callback listener with the room's custom items and the deleted keys
     */
    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?)

    /**
     * Fetches the custom items of the room from the server.
     * @param handler callback listener with the room's custom items
     */
    fun fetchCustomItems(handler: CustomItemsHandler?)

    /**
     * Invites a user to the room. The room must have been entered.
     * @param inviteeId user id of the invitee
     * @param handler callback listener with the sent invitation
     */
    fun sendInvitation(inviteeId: String, handler: RoomInvitationHandler?)
}
