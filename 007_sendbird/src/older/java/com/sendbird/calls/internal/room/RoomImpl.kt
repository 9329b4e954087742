/*
 * Holds the client-side state of a call room, built from a RoomObject, and carries out entering,
 * exiting, deleting, custom items and invitations by sending requests through CommandSender and
 * applying the responses. Server push commands arrive through onEvent. They are merged into the
 * shared ParticipantCollection, either by the full reconcile in update or by targeted insert,
 * update and remove calls, and then forwarded to the registered RoomListeners. A successful enter
 * creates a ParticipantManager chosen by room type and starts a repeating alive ping. Explicit
 * exit, local disconnection and room deletion all end in onLocalParticipantExited, which tears
 * both down again; remote participant events reach listeners only while the room counts as
 * entered.
 */
package com.sendbird.calls.internal.room

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.EnterParams
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.Participant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.Room
import com.sendbird.calls.RoomInvitation
import com.sendbird.calls.RoomListener
import com.sendbird.calls.RoomState
import com.sendbird.calls.RoomType
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.RoomInvitationHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.command.room.DeleteRoomRequest
import com.sendbird.calls.internal.command.room.DeleteRoomResponse
import com.sendbird.calls.internal.command.room.EnterRoomRequest
import com.sendbird.calls.internal.command.room.EnterRoomResponse
import com.sendbird.calls.internal.command.room.ExitRoomRequest
import com.sendbird.calls.internal.command.room.RoomAliveRequest
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsResponse
import com.sendbird.calls.internal.command.room.RoomFetchCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomFetchCustomItemsResponse
import com.sendbird.calls.internal.command.room.RoomReceivedInvitationRequest
import com.sendbird.calls.internal.command.room.RoomSentInvitationRequest
import com.sendbird.calls.internal.command.room.RoomSentInvitationResponse
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsResponse
import com.sendbird.calls.internal.command.room.event.DisconnectedReason
import com.sendbird.calls.internal.command.room.event.ParticipantAudioStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantConnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantDisconnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantEnteredPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantExitedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantVideoStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomDeletedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationAcceptedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationCanceledPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationDeclinedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationSentPushCommand
import com.sendbird.calls.internal.directcall.RoomInternalListener
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.removeIfExists

import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.timer

/**
 * The room's fields are copied from the RoomObject at construction and then kept current by update
 * and the push handlers. The context is used only to build the RoomContext handed to a
 * ParticipantManager.
 */
internal class RoomImpl(
    private val context: Context,
    private val commandSender: CommandSender,
    roomObject: RoomObject
) : RoomInternal {
    // Keeps current state of a room.
    override val roomId = roomObject.roomId
    override val createdAt = roomObject.createdAt
    override val createdBy = roomObject.createdBy
    /**
     * Changed by update and onRoomDeleted; onRoomDeleted treats DELETED as already handled and
     * returns early.
     */
    override var state = roomObject.state
    /**
     * createParticipantManager picks the manager implementation from this value.
     */
    override val type = RoomType.from(roomObject.roomType)
    /**
     * Overwritten on every update, and by onRoomDeleted only when it receives a positive
     * deletedAt.
     */
    internal var updatedAt = roomObject.updatedAt
    internal var deletedBy = roomObject.deletedBy
    /**
     * Starts from the room's updatedAt; update replaces it only while the state is DELETED, and
     * onRoomDeleted always replaces it.
     */
    internal var deletedAt = roomObject.updatedAt
    /**
     * Owns the local participant and the remote participants; the same instance is shared with the
     * ParticipantManager through RoomContext, so both sides see the same participant objects.
     */
    internal val participantCollection = ParticipantCollection(roomObject.participants)
    /**
     * These getters read the collection on every access, so they reflect the participants at the
     * moment of the call rather than at construction.
     */
    override val localParticipant get() = participantCollection.getLocalParticipant()
    override val remoteParticipants get() = participantCollection.getRemoteParticipants()
    override val participants get() = participantCollection.getParticipants()
    // Set when entering a room.
    internal var participantManager: ParticipantManager? = null
    /**
     * Keyed by the caller's identifier. ConcurrentHashMap lets the dispatch loops iterate while
     * listeners are added or removed from other threads without a ConcurrentModificationException.
     */
    internal val roomListeners = ConcurrentHashMap<String, RoomListener>()
    // Ensures only one `enter` request is in flight at a time.
    private val isEntering = AtomicBoolean(false)

    /**
     * Without a ParticipantManager (not entered), the current device is null and the available set
     * is empty.
     */
    override val currentAudioDevice get() = participantManager?.getCurrentAudioDevice()
    override val availableAudioDevices get() = participantManager?.getAvailableAudioDevices() ?: setOf()

    /**
     * At most one timer is kept, because startAliveTimer cancels any previous one before it
     * assigns a new one.
     */
    private var aliveTimer: Timer? = null
    /**
     * Starting at Long.MIN_VALUE means the first setCustomItems call is accepted for any
     * affectedAt, including the 0 used when a response carries none.
     */
    private var customItemsUpdatedAt = Long.MIN_VALUE
    /**
     * Null until items are known. The public customItems returns a fresh read-only copy via toMap,
     * so callers cannot change this map.
     */
    private var _customItems: MutableMap<String, String>? = roomObject.customItems?.toMutableMap()
    override val customItems get() = _customItems?.toMap() ?: emptyMap()
    /**
     * Receives invitations addressed to this user (RoomInvitationSentPushCommand) instead of the
     * roomListeners.
     */
    internal var internalListener: RoomInternalListener? = null
    /**
     * Filled by createRoomInvitation, keyed by a random UUID per invitation object.
     */
    override val roomInvitationMap = ConcurrentHashMap<String, RoomInvitation>()

    /**
     * Lets isEntered report true without a ParticipantManager, so participant and custom-item
     * events can be dispatched without a real enter.
     */
    @VisibleForTesting
    internal var markAsEntered = false

    override fun isEntered(): Boolean {
        return participantManager != null || markAsEntered
    }

    /**
     * Enters the room asynchronously. A second call while a request is in flight fails with
     * 1800701, and a call when already entered fails with 1800700; both errors are posted to the
     * handler without sending anything.
     */
    override fun enter(params: EnterParams, handler: CompletionHandler?) {
        Logger.i("[${tag()}] enter(params: $params)")
        if (isEntering.get()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(1800701))
            }
            return
        }
        if (isEntered()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(1800700))
            }
            return
        }
        // The flag is set before sending and cleared first thing in the callback whatever the
        // outcome, so a failed enter can be retried.
        isEntering.set(true)

        commandSender.send(
            EnterRoomRequest(
                roomId = roomId,
                audioEnabled = params.audioEnabled,
                videoEnabled = params.videoEnabled,
                kickSiblings = params.kickSiblings
            )
        ) { response, e ->
            isEntering.set(false)
            // Order matters here. The local participant is stored before update(response.room) so
            // update recognizes its id and refreshes it instead of inserting it as a remote
            // participant. ParticipantManager is still null during that update, so unless
            // markAsEntered is set, participants already in the room produce no ENTERED events.
            if (response is EnterRoomResponse) {
                val localParticipant = response.localParticipant.toLocalParticipant()
                Logger.v("[${tag()}] enter() succeeded. localParticipantId: ${localParticipant.participantId}")

                participantCollection.setLocalParticipant(localParticipant)
                update(response.room)
                // The manager is created only now, so isEntered turns true only after the room
                // state and participants are in place; the alive ping then starts with the new
                // participant id.
                participantManager = createParticipantManager(localParticipant, type)
                participantManager?.onLocalParticipantEntered(localParticipant)
                startAliveTimer(roomId, localParticipant.participantId)
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(e)
            }
        }
        commandSender.connectWebSocket()
    }

    /**
     * Sends the exit request without waiting for a reply (null handler) and tears down local state
     * immediately. Without a local participant it logs and throws 1800702 instead.
     */
    @Throws(SendBirdException::class)
    override fun exit() {
        Logger.i("[${tag()}] exit()")
        val localParticipant = participantCollection.getLocalParticipant()
        if (localParticipant != null) {

            commandSender.send(
                request = ExitRoomRequest(
                    roomId = roomId,
                    participantId = localParticipant.participantId
                ),
                handler = null
            )
            onLocalParticipantExited()
        } else {
            val e = SendBirdException.getSendBirdException(1800702)
            Logger.e("[${tag()}] exit() failed. $e")
            throw e
        }
    }

    /**
     * On success, the room is marked deleted locally. If the response is not a DeleteRoomResponse,
     * deletedBy falls back to "" and deletedAt to 0L, and with 0 onRoomDeleted leaves updatedAt
     * unchanged.
     */
    override fun delete(handler: CompletionHandler?) {
        commandSender.send(
            request = DeleteRoomRequest(
                roomId = roomId
            )
        ) { response, e ->
            if (e == null) {
                onRoomDeleted(
                    deletedBy = (response as? DeleteRoomResponse)?.room?.deletedBy ?: "",
                    deletedAt = (response as? DeleteRoomResponse)?.room?.updatedAt ?: 0L
                )
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(e)
            }
        }
    }

    /**
     * An empty identifier is ignored; registering an existing identifier replaces the earlier
     * listener.
     */
    override fun addListener(identifier: String, listener: RoomListener) {
        if (identifier.isNotEmpty()) {
            roomListeners[identifier] = listener
        }
    }

    /**
     * Returns the listener that was removed, or null for an empty or unknown identifier.
     */
    override fun removeListener(identifier: String): RoomListener? {
        if (identifier.isEmpty()) return null
        return roomListeners.remove(identifier)
    }

    override fun removeAllListeners() {
        roomListeners.clear()
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.v("[${tag()}] selectAudioDevice(audioDevice: $audioDevice)")
        // Copied to a local val so the null check and the call use the same instance, since the
        // field is a var that exit or a push can clear.
        val participantManager = participantManager
        if (participantManager != null) {
            participantManager.selectAudioDevice(audioDevice, handler)
        } else {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(1800702))
            }
        }
    }

    /**
     * Applies a partial update of custom items on the server. A response of any other type is
     * reported as 1800208, replacing e. Items are stored only when there is no error and the
     * response carries items, and setCustomItems still rejects them if a newer change was already
     * applied.
     */
    override fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")
        commandSender.send(
            request = RoomUpdateCustomItemsRequest(roomId, customItems)
        ) { response, e ->
            val customItems = (response as? RoomUpdateCustomItemsResponse)?.customItems
            val updateCustomItemKeys = (response as? RoomUpdateCustomItemsResponse)?.updatedKeys
            // Defaults to 0L when the response type does not match; in that case nothing is stored
            // anyway, because an exception is set.
            val affectedAt = (response as? RoomUpdateCustomItemsResponse)?.affectedAt ?: 0L
            val exception = if (response !is RoomUpdateCustomItemsResponse) {
                SendBirdException.getSendBirdException(1800208)
            } else {
                e
            }
            if (exception == null && customItems != null) {
                setCustomItems(customItems, affectedAt)
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, updateCustomItemKeys, exception)
            }
        }
    }

    /**
     * A null key set is passed to the request as is. Storing is gated on the transport error e,
     * while the handler receives only the type-mismatch error 1800208 or null.
     */
    override fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")
        commandSender.send(
            request = RoomDeleteCustomItemsRequest(roomId, customItemKeys)
        ) { response, e ->
            val customItems = (response as? RoomDeleteCustomItemsResponse)?.customItems
            val deleteCustomItemKeys = (response as? RoomDeleteCustomItemsResponse)?.deletedKeys
            val affectedAt = (response as? RoomDeleteCustomItemsResponse)?.affectedAt ?: 0L
            val exception = if (response !is RoomDeleteCustomItemsResponse) {
                SendBirdException.getSendBirdException(1800208)
            } else {
                null
            }
            if (e == null && customItems != null) {
                setCustomItems(customItems, affectedAt)
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, deleteCustomItemKeys, exception)
            }
        }
    }

    /**
     * Replaces the local copy with the server's items, subject to the same affectedAt ordering.
     * The handler gets null for the changed keys because a fetch changes nothing.
     */
    override fun fetchCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}fetchCustomItems(handler: $handler)")
        commandSender.send(
            request = RoomFetchCustomItemsRequest(roomId)
        ) { response, e ->
            val customItems = (response as? RoomFetchCustomItemsResponse)?.customItems
            val affectedAt = (response as? RoomFetchCustomItemsResponse)?.affectedAt ?: 0L
            val exception = if (response !is RoomFetchCustomItemsResponse) {
                SendBirdException.getSendBirdException(1800208)
            } else {
                null
            }
            if (e == null && customItems != null) {
                setCustomItems(customItems, affectedAt)
            }
            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, null, exception)
            }
        }
    }

    /**
     * Requires a local participant (an entered room); otherwise it fails with 1800702 before any
     * request. On success it merges the returned room, wraps inviter and invitee in a new
     * RoomInvitation and passes it with e. A non-matching response with no error is reported as
     * 1800208.
     */
    override fun sendInvitation(inviteeId: String, handler: RoomInvitationHandler?) {
        Logger.i("${tag()}sendInvitation(invitees: $inviteeId, handler: $handler)")
        val localParticipant = localParticipant
        if (localParticipant == null) {
            val e = SendBirdException.getSendBirdException(1800702)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, e)
            }
            return
        }
        commandSender.send(
            request = RoomSentInvitationRequest(roomId, inviteeId)
        ) { response, e ->
            if (response is RoomSentInvitationResponse) {
                update(response.room)
                val roomInvitation = createRoomInvitation(
                    inviter = response.inviter,
                    invitee = response.invitee,
                    room = this
                )
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(roomInvitation, e)
                }
            } else if (e != null) {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null, e)
                }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null, SendBirdException.getSendBirdException(1800208))
                }
            }
        }
    }

    /**
     * Applies one server push to local state and forwards the matching callback.
     * Participant-related commands go through participantCollection first, and listeners are told
     * only about changes that the collection accepted.
     */
    override fun onEvent(command: RoomPushCommand) {
        Logger.v("[${tag()}] onEvent(command: ${command::class.java.simpleName})")
        when (command) {
            is ParticipantEnteredPushCommand -> {
                // A null result is treated as a participant already known. The data is then
                // applied as an update, and neither the manager nor the listeners hear of a new
                // entry.
                val participant = participantCollection.insertRemoteParticipant(command.participant)
                if (participant != null) {
                    participantManager?.onRemoteParticipantEntered(participant)
                    dispatchParticipantEvent(ParticipantEventType.ENTERED, participant)
                } else {
                    participantCollection.updateRemoteParticipant(command.participant)
                }
            }
            is ParticipantExitedPushCommand -> {
                // An exit for a participant that is not in the collection is ignored.
                val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                onRemoteParticipantExited(participant)
            }
            is ParticipantConnectedPushCommand -> {
                // Connection state is passed only to the manager; no listener callback is
                // dispatched for it.
                participantCollection.updateRemoteParticipant(command.participant)?.let {
                    participantManager?.onRemoteParticipantConnected(it)
                }
            }
            is ParticipantAudioStatusChangedPushCommand -> {
                participantCollection.updateRemoteParticipant(command.participant)
                    ?.let { participant ->
                        dispatchParticipantEvent(ParticipantEventType.AUDIO, participant)
                    } ?: Logger.v("[${tag()}] Failed to update remote participant because it doesn't exist.")
            }
            is ParticipantVideoStatusChangedPushCommand -> {
                participantCollection.updateRemoteParticipant(command.participant)
                    ?.let { participant ->
                        dispatchParticipantEvent(ParticipantEventType.VIDEO, participant)
                    } ?: Logger.v("[${tag()}] Failed to update remote participant because it doesn't exist.")
            }
            is ParticipantDisconnectedPushCommand -> {
                // The disconnect may concern this client or another participant, which is decided
                // by comparing participant ids. For the local participant the latest server data
                // is copied in before teardown, and listeners get an error built from the reason.
                // A remote disconnect is handled exactly like an exit.
                if (command.participant.participantId == participantCollection.getLocalParticipant()?.participantId) {
                    participantCollection.getLocalParticipant()?.update(command.participant)
                    onLocalParticipantDisconnectedByError(command.reason)
                    stopAliveTimer()
                } else {
                    val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                    onRemoteParticipantExited(participant)
                }
            }
            is RoomUpdateCustomItemsPushCommand -> {
                if (!isEntered()) return   // Proceed only if entered.
                // A push without a key list is dropped. setCustomItems returns false for a stale
                // affectedAt: with stored time 200, a push with affectedAt 150 changes nothing and
                // fires no callback.
                val updatedKeys = command.updatedKeys?.toList() ?: return
                val updated = setCustomItems(command.customItems, command.affectedAt)
                if (updated) {
                    SendBirdCall.runOnThreadOption {
                        for ((_, value) in roomListeners) {
                            value.onCustomItemsUpdated(updatedKeys)
                        }
                    }
                }
            }
            is RoomDeleteCustomItemsPushCommand -> {
                if (!isEntered()) return   // Proceed only if entered.
                // Same rules as the update push: no keys means no action, and listeners hear of
                // the deletion only if the items were stored.
                val deletedKeys = command.deletedKeys?.toList() ?: return
                val updated = setCustomItems(command.customItems, command.affectedAt)
                if (updated) {
                    SendBirdCall.runOnThreadOption {
                        for ((_, value) in roomListeners) {
                            value.onCustomItemsDeleted(deletedKeys)
                        }
                    }
                }
            }
            is RoomDeletedPushCommand -> {
                onRoomDeleted(deletedBy = command.deletedBy, deletedAt = command.deletedAt)
            }
            is RoomInvitationSentPushCommand -> {
                // The receipt is acknowledged to the server before anything else. The invitation
                // is then delivered to internalListener rather than the room listeners, since this
                // client is the invitee.
                sendReceivedInvitationAck(command.roomId, command.inviter.userId)
                update(command.room)
                val roomInvitation = createRoomInvitation(
                    inviter = command.inviter,
                    invitee = command.invitee,
                    room = this
                )
                internalListener?.onInvitationReceived(roomInvitation)
            }
            is RoomInvitationCanceledPushCommand -> {
                // Each cancel, accept or decline push builds a new RoomInvitation with a fresh id,
                // so it is a different object from the one created when the invitation was sent.
                update(command.room)
                val roomInvitation = createRoomInvitation(
                    inviter = command.inviter,
                    invitee = command.invitee,
                    room = this
                )
                SendBirdCall.runOnThreadOption {
                    roomListeners.values.forEach { roomListener ->
                        roomListener.onInvitationCanceled(roomInvitation)
                    }
                }
            }
            is RoomInvitationAcceptedPushCommand -> {
                update(command.room)
                val roomInvitation = createRoomInvitation(
                    inviter = command.inviter,
                    invitee = command.invitee,
                    room = this
                )
                SendBirdCall.runOnThreadOption {
                    roomListeners.values.forEach { roomListener ->
                        roomListener.onInvitationAccepted(roomInvitation)
                    }
                }
            }
            is RoomInvitationDeclinedPushCommand -> {
                update(command.room)
                val roomInvitation = createRoomInvitation(
                    inviter = command.inviter,
                    invitee = command.invitee,
                    room = this
                )
                SendBirdCall.runOnThreadOption {
                    roomListeners.values.forEach { roomListener ->
                        roomListener.onInvitationDeclined(roomInvitation)
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: the handler is null, so a failed acknowledgement is not reported anywhere.
     */
    private fun sendReceivedInvitationAck(roomId: String, inviterId: String) {
        Logger.e("${tag()}receivedInvitation(inviterId: $inviterId)")
        commandSender.send(
            request = RoomReceivedInvitationRequest(
                roomId = roomId,
                inviterId = inviterId
            ),
            handler = null
        )
    }

    /**
     * Merges a full room snapshot into local state. The OPEN to DELETED check runs before state is
     * overwritten, because onRoomDeleted returns early once state is already DELETED and would
     * then skip its teardown and the onDeleted callback.
     */
    override fun update(roomObject: RoomObject) {
        Logger.v("[${tag()}] update() roomId: ${this.roomId}")
        updatedAt = roomObject.updatedAt
        if (state == RoomState.OPEN && roomObject.state == RoomState.DELETED) {
            onRoomDeleted(deletedBy = roomObject.deletedBy, deletedAt = roomObject.updatedAt)
        }
        state = roomObject.state
        deletedBy = roomObject.deletedBy
        if (state == RoomState.DELETED) deletedAt = roomObject.updatedAt
        // Every known remote participant starts as a removal candidate and is kept only if the
        // snapshot still contains it. Example: local L with remotes A and B, snapshot holds L, B
        // and C; L is refreshed, C is inserted with ENTERED, B is updated and kept, and A is left
        // over and removed with EXITED.
        val removeList = participantCollection.getRemoteParticipants().toMutableList()
        roomObject.participants.forEach {
            if (it.participantId == participantCollection.getLocalParticipant()?.participantId) {
                participantCollection.getLocalParticipant()?.update(it)
                return@forEach
            }
            val insertedParticipant = participantCollection.insertRemoteParticipant(it)
            if (insertedParticipant != null) {
                dispatchParticipantEvent(ParticipantEventType.ENTERED, insertedParticipant)
                return@forEach
            }
            participantCollection.updateRemoteParticipant(it)?.let { updatedParticipant ->
                removeList.removeIfExists { p -> p.participantId == updatedParticipant.participantId }
            }
        }
        removeList.forEach {
            participantCollection.removeRemoteParticipant(it)?.let { participant ->
                dispatchParticipantEvent(ParticipantEventType.EXITED, participant)
            }
        }
    }

    /**
     * Bridges ParticipantManager callbacks to the room listeners; the same object is handed to
     * whichever manager createParticipantManager builds.
     */
    private val participantManagerListener = object : ParticipantManagerListener {
        override fun onAudioDeviceChanged(
            selectedAudioDevice: AudioDevice?,
            availableAudioDevices: Set<AudioDevice>
        ) {
            SendBirdCall.runOnThreadOption {
                roomListeners.values.forEach { roomListener ->
                    roomListener.onAudioDeviceChanged(this@RoomImpl, selectedAudioDevice, availableAudioDevices)
                }
            }
        }

        // A remote stream being attached is reported as STREAM_STARTED, subject to the entered
        // check in dispatchParticipantEvent.
        override fun onAttached(participant: RemoteParticipant) {
            dispatchParticipantEvent(ParticipantEventType.STREAM_STARTED, participant)
        }

        // Unlike the other callbacks, these two post one runOnThreadOption task per listener
        // rather than a single task looping over all listeners.
        override fun onLocalParticipantDisconnected(participant: LocalParticipant) {
            roomListeners.forEach { (_, roomListener) ->
                SendBirdCall.runOnThreadOption {
                    roomListener.onLocalParticipantDisconnected(participant)
                }
            }
        }

        override fun onLocalParticipantReconnected(participant: LocalParticipant) {
            roomListeners.forEach { (_, roomListener) ->
                SendBirdCall.runOnThreadOption {
                    roomListener.onLocalParticipantReconnected(participant)
                }
            }
        }
    }

    /**
     * RoomContext bundles the state that the manager shares with this room. The when is an
     * exhaustive expression over RoomType, so each room type must map to a manager here: video
     * rooms use FullMeshParticipantManager and large audio-only rooms use
     * AudioMcuParticipantManager.
     */
    private fun createParticipantManager(localParticipant: LocalParticipant, roomType: RoomType): ParticipantManager {
        val roomContext = RoomContext(
            context = context,
            commandSender = commandSender,
            roomId = roomId,
            localParticipant = localParticipant,
            participantCollection = participantCollection
        )
        return when (roomType) {
            RoomType.SMALL_ROOM_FOR_VIDEO -> FullMeshParticipantManager(
                roomContext = roomContext,
                listener = participantManagerListener
            )
            RoomType.LARGE_ROOM_FOR_AUDIO_ONLY -> AudioMcuParticipantManager(
                roomContext = roomContext,
                listener = participantManagerListener
            )
        }
    }

    /**
     * Events are dropped, with only a log line, while the room is not entered. Otherwise a single
     * posted task calls the listener method that matches eventType on every registered listener.
     */
    private fun dispatchParticipantEvent(eventType: ParticipantEventType, participant: RemoteParticipant) {
        Logger.v("[${tag()}] dispatchParticipantEvent(eventType: $eventType, participant: ${participant.participantId})")
        if (!isEntered()) {
            Logger.v("[${tag()}] dispatchParticipantEvent(). Not entered yet.")
            return
        }
        SendBirdCall.runOnThreadOption {
            roomListeners.values.forEach { roomListener ->
                when (eventType) {
                    ParticipantEventType.ENTERED -> roomListener.onRemoteParticipantEntered(participant)
                    ParticipantEventType.EXITED -> roomListener.onRemoteParticipantExited(participant)
                    ParticipantEventType.STREAM_STARTED -> roomListener.onRemoteParticipantStreamStarted(participant)
                    ParticipantEventType.AUDIO -> roomListener.onRemoteAudioSettingsChanged(participant)
                    ParticipantEventType.VIDEO -> roomListener.onRemoteVideoSettingsChanged(participant)
                }
            }
        }
    }

    /**
     * Unlike participant events, errors are dispatched without checking isEntered, since they are
     * raised while or after the local participant is torn down.
     */
    private fun dispatchErrorEvent(e: SendBirdException, participant: Participant?) {
        Logger.v("[${tag()}] dispatchErrorEvent(e: $e, participant: ${participant?.participantId})")
        SendBirdCall.runOnThreadOption {
            roomListeners.forEach { (_, roomListener) ->
                roomListener.onError(e, participant)
            }
        }
    }

    /**
     * Synchronized so that the delete response, the deletion push, update and the alive timer
     * thread cannot run this teardown at the same time.
     */
    @Synchronized
    private fun onRoomDeleted(deletedBy: String = "", deletedAt: Long = 0L) {
        // This check prevents onDeleted() from being called twice.
        if (state == RoomState.DELETED) {
            Logger.v("[${tag()}] onRoomDeleted() room has already been deleted.")
            return
        }
        Logger.v("[${tag()}] onRoomDeleted()")
        // Captured before teardown because onLocalParticipantExited clears participantManager,
        // which would make isEntered false and suppress onDeleted for a room the user was in.
        val isEntered = isEntered()
        state = RoomState.DELETED
        this.deletedBy = deletedBy
        this.deletedAt = deletedAt
        // A deletedAt of 0 means no time is known, so updatedAt is left alone. The alive timer
        // calls this with the defaults, which gives deletedBy "" and keeps the old updatedAt.
        if (deletedAt > 0) {
            this.updatedAt = deletedAt
        }
        onLocalParticipantExited()
        participantCollection.clearAll()
        if (isEntered) {
            SendBirdCall.runOnThreadOption {
                roomListeners.values.forEach { roomListener ->
                    roomListener.onDeleted()
                }
            }
        }
    }

    /**
     * The participant is read before onLocalParticipantExited clears it, so the error event can
     * still name who was disconnected.
     */
    internal fun onLocalParticipantDisconnectedByError(disconnectedReason: DisconnectedReason) {
        val participant = localParticipant
        onLocalParticipantExited()
        dispatchErrorEvent(disconnectedReason.asException(), participant)
    }

    /**
     * Returns at once when there is no local participant, so a second call does nothing. The
     * manager is told about the exit before it is dropped, and the alive ping stops last.
     */
    private fun onLocalParticipantExited() {
        Logger.v("[${tag()}] onLocalParticipantExited() localParticipant: $localParticipant")
        val localParticipant = participantCollection.getLocalParticipant() ?: return
        participantManager?.onLocalParticipantExited(localParticipant)
        participantManager = null
        participantCollection.setLocalParticipant(null)
        stopAliveTimer()
    }

    private fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[${tag()}] onRemoteParticipantExited(participant: $participant)")
        participantManager?.onRemoteParticipantExited(participant)
        dispatchParticipantEvent(ParticipantEventType.EXITED, participant)
    }

    /**
     * Pings the server every ALIVE_INTERVAL ms, starting immediately, on a timer with fixed-delay
     * scheduling. counter counts consecutive failed pings and resets on any success. Error 1400126
     * is handled as room deletion. Error 1400121, or ALIVE_RETRY_COUNT failures in a row,
     * disconnects the local participant with DisconnectedReason.TIMEOUT; with 8 failures in a row,
     * the eighth failed ping triggers it.
     */
    private fun startAliveTimer(roomId: String, participantId: String) {
        Logger.v("[${tag()}] startAliveTimer(roomId: $roomId, participantId: $participantId)")
        var counter = 0
        // Cancelling first keeps a repeated enter from leaving a second timer pinging with an old
        // participant id.
        aliveTimer?.cancel()
        aliveTimer = timer(name = "AliveTimer", initialDelay = 0, period = ALIVE_INTERVAL) {
            commandSender.send(
                request = RoomAliveRequest(roomId = roomId, participantId = participantId)
            ) { _, e ->
                if (e != null) {
                    counter++
                    if (e.code == 1400126) {
                        onRoomDeleted()
                        stopAliveTimer()
                    } else if (e.code == 1400121 || counter >= ALIVE_RETRY_COUNT) {
                        onLocalParticipantDisconnectedByError(DisconnectedReason.TIMEOUT)
                        stopAliveTimer()
                    }
                } else {
                    counter = 0
                }
            }
        }
    }

    /**
     * Can be called repeatedly; once the timer is null, later calls only log.
     */
    internal fun stopAliveTimer() {
        Logger.v("[${tag()}] stopAliveTimer()")
        aliveTimer?.cancel()
        aliveTimer = null
    }

    /**
     * Stores [Room] custom items unless [affectedAt] is older than the last applied change.
     *
     * @return whether the custom items were stored.
     */
    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long): Boolean {
        // The comparison is strict, so an equal timestamp overwrites: with stored time 100, an
        // incoming 100 is stored and 99 is rejected. A null map clears the stored items.
        if (customItemsUpdatedAt > affectedAt) return false
        _customItems = customItems?.toMutableMap()
        customItemsUpdatedAt = affectedAt
        return true
    }

    /**
     * Each call creates a new RoomInvitation under a freshly generated UUID, so getOrPut stores
     * and returns this new object.
     */
    private fun createRoomInvitation(inviter: User, invitee: User, room: Room): RoomInvitation {
        val roomInvitationId = UUID.randomUUID().toString()
        val roomInvitation = RoomInvitation(
            roomInvitationId = roomInvitationId,
            inviter = inviter,
            invitee = invitee,
            room = room,
            commandSender = commandSender
        )
        return roomInvitationMap.getOrPut(roomInvitationId) { roomInvitation }
    }

    /**
     * Includes this instance's toString so log lines from different RoomImpl objects can be told
     * apart.
     */
    private fun tag(): String {
        return "${RoomImpl::class.simpleName}, $this"
    }

    /**
     * Each value selects one RoomListener callback in dispatchParticipantEvent.
     */
    private enum class ParticipantEventType {
        ENTERED, EXITED, STREAM_STARTED, AUDIO, VIDEO
    }

    private companion object {
        /**
         * Period of the alive ping in milliseconds, also the delay between consecutive pings.
         */
        private const val ALIVE_INTERVAL = 5_000L // 5 sec

        /**
         * Number of consecutive failed alive pings after which the local participant is
         * disconnected with TIMEOUT.
         */
        private const val ALIVE_RETRY_COUNT = 8
    }
}
