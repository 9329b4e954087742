/*
 * Keeps a client copy of one group call room in step with the server. State, deletion fields,
 * participants and custom items come from a room object, then from command responses and push
 * commands. enter() sends an enter request; on success it stores the local participant, builds a
 * participant manager for the room type, starts a periodic alive request and schedules a one-time
 * snapshot refresh. onEvent routes each push to the participant collection, the manager and the
 * listeners, and drops events no newer than a participant's last exit. Exit, disconnection and
 * deletion all end in onLocalParticipantExited, which drops the manager, timers and exit records.
 */
package com.sendbird.calls.internal.room

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.BuildConfig
import com.sendbird.calls.EnterParams
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.Participant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.Room
import com.sendbird.calls.RoomInvitation
import com.sendbird.calls.RoomListener
import com.sendbird.calls.RoomState
import com.sendbird.calls.RoomType
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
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
import com.sendbird.calls.internal.command.room.GetRoomRequest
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
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timer
import kotlin.jvm.internal.Ref

/**
 * Each instance is built from one room object. Its members are called from command callbacks,
 * timer threads and push handlers, so the listener and exit maps are concurrent maps and deletion
 * is synchronized.
 */
internal class RoomImpl(
        private val context: Context,
        private val commandSender: CommandSender,
        roomObject: RoomObject
) : RoomInternal {
    override val roomId = roomObject.roomId
    override val createdAt = roomObject.createdAt
    override val createdBy = roomObject.createdBy
    /**
     * Mutable because update(), refreshFromSnapshot() and onRoomDeleted() overwrite it. Once it is
     * DELETED, onRoomDeleted() returns early, so deletion handling runs at most once per instance.
     */
    override var state = roomObject.state
    override val type = RoomType.from(roomObject.roomType)
    internal var updatedAt = roomObject.updatedAt
    internal var deletedBy = roomObject.deletedBy
    /**
     * Starts from the room object's updatedAt. It is replaced by the deletion time only when an
     * update or deletion leaves the room DELETED.
     */
    internal var deletedAt = roomObject.updatedAt

    /**
     * Holds the local participant and the remote participants by id. It is seeded with the room
     * object's participants before any enter.
     */
    internal val participantCollection = ParticipantCollection(roomObject.participants)
    /**
     * Set only by a successful enter() and reset to null by onLocalParticipantExited(). Its being
     * non-null is what isEntered() tests, so it also gates event dispatch and refreshes.
     */
    internal var participantManager: ParticipantManager? = null
    /**
     * Keyed by the caller's identifier, so adding under an existing identifier replaces that
     * listener. A concurrent map lets listeners be added or removed while callbacks iterate over
     * it.
     */
    private val roomListeners: MutableMap<String, RoomListener> = ConcurrentHashMap()
    /**
     * True only while an enter request is waiting for its response. enter() checks it to answer
     * repeat calls at once instead of sending a second request.
     */
    private val isEntering = AtomicBoolean(false)
    private var aliveTimer: Timer? = null
    /**
     * Exit records: participant id mapped to the highest updatedAt seen on that participant's exit
     * or disconnect push. Later ENTERED, CONNECTED, audio, video and snapshot data with an
     * updatedAt at or below this value are treated as stale.
     */
    private val recentlyExitedAt: MutableMap<String, Long> = ConcurrentHashMap()
    private var postEnterRefreshTimer: Timer? = null
    /**
     * Timestamp of the custom items last accepted by setCustomItems(). Starting at Long.MIN_VALUE
     * lets the first response or push be accepted whatever its affectedAt.
     */
    private var customItemsUpdatedAt = Long.MIN_VALUE
    /**
     * Null when the room object carried no custom items. The public getter turns null into an
     * empty map.
     */
    private var _customItems = roomObject.customItems?.toMutableMap()
    internal var internalListener: RoomInternalListener? = null
    /**
     * Every invitation made by createRoomInvitation() is stored here under its generated id.
     */
    override val roomInvitationMap = ConcurrentHashMap<String, RoomInvitation>()

    /**
     * Passed to whichever participant manager enter() builds. It turns manager callbacks into room
     * listener callbacks.
     */
    private val participantManagerListener = object : ParticipantManagerListener {
        override fun onAttached(participant: RemoteParticipant) {
            // Goes through dispatchParticipantEvent, so a stream start reported while the room is
            // not entered reaches no listener.
            dispatchParticipantEvent(ParticipantEventType.STREAM_STARTED, participant)
        }

        override fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
            // Posts one task that notifies every listener in turn. The local disconnect and
            // reconnect callbacks below instead post a separate task per listener.
            SendBirdCall.runOnThreadOption {
                roomListeners.values.forEach {
                    it.onAudioDeviceChanged(this@RoomImpl, selectedAudioDevice, availableAudioDevices)
                }
            }
        }

        override fun onLocalParticipantDisconnected(participant: LocalParticipant) {
            for (listener in roomListeners.values) {
                SendBirdCall.runOnThreadOption { listener.onLocalParticipantDisconnected(participant) }
            }
        }

        override fun onLocalParticipantReconnected(participant: LocalParticipant) {
            for (listener in roomListeners.values) {
                SendBirdCall.runOnThreadOption { listener.onLocalParticipantReconnected(participant) }
            }
        }
    }

    @VisibleForTesting
    internal var markAsEntered = false

    override val localParticipant: LocalParticipant?
        get() = participantCollection.localParticipant

    override val remoteParticipants: List<RemoteParticipant>
        get() = participantCollection.getRemoteParticipants()

    override val participants: List<Participant>
        get() = participantCollection.getParticipants()

    override val currentAudioDevice: AudioDevice?
        get() = participantManager?.currentAudioDevice

    /**
     * Empty rather than null before enter or after exit, because there is then no manager to ask.
     */
    override val availableAudioDevices: Set<AudioDevice>
        get() = participantManager?.availableAudioDevices ?: setOf()

    /**
     * Returns a read-only copy, so later changes to the backing map do not show up in a map a
     * caller already holds.
     */
    override val customItems: Map<String, String>
        get() = _customItems?.toMap() ?: emptyMap()

    override fun enter(params: EnterParams, handler: CompletionHandler?) {
        Logger.i("[${tag()}] enter(params: $params)")
        // A call made while an enter is in flight reports success at once with a null error. It
        // does not wait for the pending result.
        if (isEntering.get()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
            return
        }

        // Entering twice is a no-op that still reports success through the handler.
        if (isEntered()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
            return
        }

        isEntering.set(true)

        val request = EnterRoomRequest(
                roomId,
                params.audioEnabled,
                params.videoEnabled,
                params.kickSiblings
        )
        // The entering flag is cleared on every response, success or error, so a failed enter can
        // be retried. It is cleared once the room counts as entered, so an enter() in between
        // sends no second request.
        commandSender.send(request) { response, e ->
            if (response is EnterRoomResponse) {
                // Only an EnterRoomResponse sets up the room. Any other response leaves the room
                // not entered and passes the received error to the handler.
                val localParticipant = response.localParticipant.toLocalParticipant()
                Logger.v("[${tag()}] enter() succeeded. localParticipantId: ${localParticipant.participantId}")

                // The local participant is stored before update() runs, so update() recognises it
                // in the room's participant list and does not add it as a remote.
                participantCollection.localParticipant = localParticipant
                update(response.room)
                // Until this line, isEntered() is false, so ENTERED events raised by the update()
                // just above reach no listener. Listener events start only after the manager
                // exists.
                participantManager = createParticipantManager(localParticipant, type)
                participantManager?.onLocalParticipantEntered(localParticipant)
                // The alive timer and the post-enter refresh both need the local participant id
                // and the entered state set above, so they are started last.
                startAliveTimer(roomId, localParticipant.participantId)
                schedulePostEnterRefresh()
            }
            // Cleared after setup, so by the time another enter() sees the flag off, isEntered()
            // already returns true.
            isEntering.set(false)

            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
        // The request is queued before the WebSocket connect is asked for.
        commandSender.connectWebSocket()
    }

    @Throws(SendBirdException::class)
    override fun exit() {
        Logger.i("[${tag()}] exit()")
        val localParticipant = participantCollection.localParticipant
        if (localParticipant != null) {
            val request = ExitRoomRequest(roomId, localParticipant.participantId)
            commandSender.send(request, null)

            onLocalParticipantExited()
        } else {
            // Leaving a room that has no local participant, either never entered or already left,
            // throws instead of reporting through a handler.
            val e = SendBirdException.getSendBirdException(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM)
            Logger.e("[${tag()}] exit() failed. $e")
            throw e
        }
    }

    override fun delete(handler: CompletionHandler?) {
        val request = DeleteRoomRequest(roomId)
        commandSender.send(request) { response, e ->
            if (e == null) {
                // Missing response fields fall back to an empty deleter and a zero time. With a
                // zero time, onRoomDeleted() leaves updatedAt as it was.
                val deletedBy = (response as? DeleteRoomResponse)?.room?.deletedBy ?: ""
                val deletedAt = (response as? DeleteRoomResponse)?.room?.updatedAt ?: 0L

                // Only a request without an error marks the room deleted. An error reaches the
                // handler with the room state left unchanged.
                onRoomDeleted(deletedBy, deletedAt)
            }

            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
    }

    override fun addListener(identifier: String, listener: RoomListener) {
        // An empty identifier is ignored, so such a listener is never registered and can never be
        // removed.
        if (identifier.isNotEmpty()) {
            roomListeners[identifier] = listener
        }
    }

    override fun removeListener(identifier: String): RoomListener? {
        // An empty identifier returns null without touching the map.
        return if (identifier.isNotEmpty()) {
            roomListeners.remove(identifier)
        } else null
    }

    override fun removeAllListeners() {
        roomListeners.clear()
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.v("[${tag()}] selectAudioDevice(audioDevice: $audioDevice)")

        // Copied to a local so the null check and the call use the same manager even if another
        // thread clears the field in between.
        val participantManager = participantManager
        if (participantManager == null) {
            // Outside an entered room no device is selected, but the handler still receives a null
            // error.
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
            return
        }

        participantManager.selectAudioDevice(audioDevice, handler)
    }

    override fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")
        val request = RoomUpdateCustomItemsRequest(roomId, customItems)
        commandSender.send(request) { response, e ->
            if (response is RoomUpdateCustomItemsResponse) {
                val result = response.customItems
                val affectedKeys = response.updatedKeys
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    // setCustomItems() may still reject the result if a push with a later
                    // affectedAt was already applied. The handler is called either way.
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, affectedKeys, e) }
            } else {
                // Any other response, including none, reaches the handler with the received
                // error, or with the invalid-response error when there is none.
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e ?: SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_RESPONSE)) }
            }
        }
    }

    override fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")
        val request = RoomDeleteCustomItemsRequest(roomId, customItemKeys)
        commandSender.send(request) { response, e ->
            if (response is RoomDeleteCustomItemsResponse) {
                val result = response.customItems
                val affectedKeys = response.deletedKeys
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, affectedKeys, e) }
            } else {
                // Any response of another type, or none, reaches the handler with the received
                // error, or the invalid-response error when there is none.
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e ?: SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_RESPONSE)) }
            }
        }
    }

    override fun fetchCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}fetchCustomItems(handler: $handler)")
        val request = RoomFetchCustomItemsRequest(roomId)
        commandSender.send(request) { response, e ->
            if (response is RoomFetchCustomItemsResponse) {
                val result = response.customItems
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, null, e) }
            } else {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e ?: SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_RESPONSE)) }
            }
        }
    }

    override fun sendInvitation(inviteeId: String, handler: RoomInvitationHandler?) {
        Logger.i("${tag()}sendInvitation(invitees: $inviteeId, handler: $handler)")
        // Only a participant inside the room can invite. Otherwise the handler gets the
        // not-in-room error and no request is sent.
        if (localParticipant == null) {
            val e = SendBirdException.getSendBirdException(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM)
            SendBirdCall.runOnThreadOption { handler?.onResult(null, e) }
            return
        }

        val request = RoomSentInvitationRequest(roomId, inviteeId)
        commandSender.send(request) { response, e ->
            if (response is RoomSentInvitationResponse) {
                // The room object in the response is applied before the invitation is built, so
                // the invitation refers to the room in its updated state.
                update(response.room)
                val roomInvitation = createRoomInvitation(response.inviter, response.invitee,
                    this)
                SendBirdCall.runOnThreadOption { handler?.onResult(roomInvitation, e) }
            } else if (e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, e) }
            } else {
                // Neither a matching response nor an error: the handler receives two nulls.
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null) }
            }
        }
    }

    override fun onEvent(command: RoomPushCommand) {
        Logger.v("[${tag()}] onEvent(command: ${command::class.java.simpleName})")
        // Push commands are applied without checking state first, except the custom item pushes,
        // which are ignored until the room is entered. Participant events still reach listeners
        // only when dispatchParticipantEvent() finds the room entered.
        when (command) {
            is ParticipantEnteredPushCommand -> {
                // Example: after an exit push with updatedAt 500, an ENTERED push with updatedAt
                // 500 or lower is dropped. One with 501 clears the exit record and is applied.
                if (isObsoletedByRecentExit(command.participant.participantId,
                                command.participant.updatedAt)) {
                    Logger.i("[${tag()}] stale ENTERED ignored for " +
                            "participant=${command.participant.participantId} " +
                            "(event.updatedAt=${command.participant.updatedAt} " +
                            "<= recentExit.updatedAt=${recentlyExitedAt[command.participant.participantId]})")
                    return
                }
                clearExitTombstoneIfNewer(command.participant.participantId,
                        command.participant.updatedAt)
                // A null result means the id is already known. The push then only refreshes the
                // stored participant, and no ENTERED event or manager call happens.
                val participant = participantCollection.insertRemoteParticipant(command.participant)
                if (participant == null) {
                    participantCollection.updateRemoteParticipant(command.participant)
                } else {
                    participantManager?.onRemoteParticipantEntered(participant)
                    dispatchParticipantEvent(ParticipantEventType.ENTERED, participant)
                }
            }
            is ParticipantExitedPushCommand -> {
                // The exit time is recorded even if the participant is unknown, so a late ENTERED
                // or CONNECTED push for the same exit is still blocked.
                upsertExitTombstoneIfNewer(command.participant.participantId,
                        command.participant.updatedAt)
                // An exit for a participant not in the collection ends here, with no manager call
                // and no listener event.
                val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                onRemoteParticipantExited(participant)
            }
            is ParticipantConnectedPushCommand -> {
                if (isObsoletedByRecentExit(command.participant.participantId,
                                command.participant.updatedAt)) {
                    Logger.i("[${tag()}] stale CONNECTED ignored for " +
                            "participant=${command.participant.participantId} " +
                            "(event.updatedAt=${command.participant.updatedAt} " +
                            "<= recentExit.updatedAt=${recentlyExitedAt[command.participant.participantId]})")
                    return
                }
                clearExitTombstoneIfNewer(command.participant.participantId,
                        command.participant.updatedAt)
                // A CONNECTED push for an unknown participant is dropped here. Unlike the audio
                // and video cases, it starts no refresh.
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    participantManager?.onRemoteParticipantConnected(participant)
                }
            }
            is ParticipantAudioStatusChangedPushCommand -> {
                if (isObsoletedByRecentExit(command.participant.participantId,
                                command.participant.updatedAt)) {
                    Logger.i("[${tag()}] stale AUDIO_STATUS ignored for " +
                            "participant=${command.participant.participantId} " +
                            "(event.updatedAt=${command.participant.updatedAt} " +
                            "<= recentExit.updatedAt=${recentlyExitedAt[command.participant.participantId]})")
                    return
                }
                clearExitTombstoneIfNewer(command.participant.participantId,
                        command.participant.updatedAt)
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    dispatchParticipantEvent(ParticipantEventType.AUDIO, participant)
                } else {
                    // Status change for a participant we don't know: request a full room
                    // snapshot to recover the missed event.
                    Logger.i("[${tag()}] audio-status-change for unknown participant=" +
                            "${command.participant.participantId} → triggering refresh for recovery")
                    // The refresh runs only while the room is entered. Its snapshot can add the
                    // missing participant through refreshFromSnapshot().
                    triggerRefresh("audio-status-unknown-participant")
                }
            }
            is ParticipantVideoStatusChangedPushCommand -> {
                if (isObsoletedByRecentExit(command.participant.participantId,
                                command.participant.updatedAt)) {
                    Logger.i("[${tag()}] stale VIDEO_STATUS ignored for " +
                            "participant=${command.participant.participantId} " +
                            "(event.updatedAt=${command.participant.updatedAt} " +
                            "<= recentExit.updatedAt=${recentlyExitedAt[command.participant.participantId]})")
                    return
                }
                clearExitTombstoneIfNewer(command.participant.participantId,
                        command.participant.updatedAt)
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    dispatchParticipantEvent(ParticipantEventType.VIDEO, participant)
                } else {
                    Logger.i("[${tag()}] video-status-change for unknown participant=" +
                            "${command.participant.participantId} → triggering refresh for recovery")
                    triggerRefresh("video-status-unknown-participant")
                }
            }
            is ParticipantDisconnectedPushCommand -> {
                // A disconnect for the local participant tears the whole room down and reports the
                // reason as an error. A remote disconnect is handled like an exit, including its
                // exit record.
                if (command.participant.participantId == participantCollection.localParticipant?.participantId) {
                    participantCollection.localParticipant?.update(command.participant)
                    onLocalParticipantDisconnectedByError(command.reason)
                    // onLocalParticipantDisconnectedByError() only stops the timer if a local
                    // participant was still set, so the timer is also stopped here in every local
                    // case.
                    stopAliveTimer()
                } else {
                    upsertExitTombstoneIfNewer(command.participant.participantId,
                            command.participant.updatedAt)
                    val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                    onRemoteParticipantExited(participant)
                }
            }
            is RoomUpdateCustomItemsPushCommand -> {
                if (!isEntered()) {
                    return
                }

                // A push without a key list is dropped before the items are stored.
                val updatedKeys = command.updatedKeys?.toList() ?: return
                // Listeners hear of the change only if setCustomItems() accepted the push. A push
                // older than the last accepted items is dropped silently.
                val set = setCustomItems(command.customItems, command.affectedAt)
                if (set) {
                    SendBirdCall.runOnThreadOption {
                        roomListeners.values.forEach { it.onCustomItemsUpdated(updatedKeys) }
                    }
                }
            }
            is RoomDeleteCustomItemsPushCommand -> {
                if (!isEntered()) {
                    return
                }

                // Mirrors the update push: pushes without keys, or older than the stored items,
                // are dropped.
                val deletedKeys = command.deletedKeys?.toList() ?: return
                val set = setCustomItems(command.customItems, command.affectedAt)
                if (set) {
                    SendBirdCall.runOnThreadOption {
                        roomListeners.values.forEach { it.onCustomItemsDeleted(deletedKeys) }
                    }
                }
            }
            is RoomDeletedPushCommand -> {
                // onRoomDeleted() ignores repeats, so a delete push after a successful delete()
                // call changes nothing.
                onRoomDeleted(command.deletedBy, command.deletedAt)
            }
            is RoomInvitationSentPushCommand -> {
                // The receipt acknowledgement is sent before any local processing of the
                // invitation.
                sendReceivedInvitationAck(command.roomId, command.inviter.userId)
                update(command.room)
                val roomInvitation = createRoomInvitation(command.inviter, command.invitee, this)
                // Received invitations go to the internal listener, called directly on this
                // thread. Canceled, accepted and declined invitations go to the room listeners.
                internalListener?.onInvitationReceived(roomInvitation)
            }
            is RoomInvitationCanceledPushCommand -> {
                update(command.room)
                val roomInvitation = createRoomInvitation(command.inviter, command.invitee, this)
                SendBirdCall.runOnThreadOption {
                    roomListeners.forEach { it.value.onInvitationCanceled(roomInvitation) }
                }
            }
            is RoomInvitationAcceptedPushCommand -> {
                update(command.room)
                val roomInvitation = createRoomInvitation(command.inviter, command.invitee, this)
                SendBirdCall.runOnThreadOption {
                    roomListeners.forEach { it.value.onInvitationAccepted(roomInvitation) }
                }
            }
            is RoomInvitationDeclinedPushCommand -> {
                update(command.room)
                val roomInvitation = createRoomInvitation(command.inviter, command.invitee, this)
                SendBirdCall.runOnThreadOption {
                    roomListeners.forEach { it.value.onInvitationDeclined(roomInvitation) }
                }
            }
        }
    }

    /**
     * Sent without a callback, so a failed acknowledgement is neither reported nor retried.
     */
    private fun sendReceivedInvitationAck(roomId: String, inviterId: String) {
        Logger.e("${tag()}receivedInvitation(inviterId: $inviterId)")
        val request = RoomReceivedInvitationRequest(roomId, inviterId)
        commandSender.send(request, null)
    }

    /**
     * Full room snapshot refresh — reconciles local participant map with the server snapshot.
     *
     * Recovers from two failure classes of missed WebSocket pushes:
     *  - MISSING participant (no entry in the local map): `insertRemoteParticipant`
     *    creates one and dispatches an ENTERED event.
     *  - STALE participant (local entry exists): the snapshot overwrites local state
     *    unless it is older than the cached entry; a missed CONNECTED is counted as reconciled.
     *
     * Called after the post-enter delay and from the audio/video-status handlers
     * when they encounter an unknown participant id.
     *
     * Note: this does NOT remove local participants that are missing from the snapshot.
     */
    override fun refreshFromSnapshot(roomObject: RoomObject) {
        // Both lists are formatted as id/state pairs only for the log line below.
        val localBefore = participantCollection.getRemoteParticipants()
                .joinToString(",") { "${it.participantId}/${it.state}" }
        val snapshotStr = roomObject.participants.joinToString(",") {
            "${it.participantId}/${it.state}"
        }
        Logger.i("[${tag()}] refreshFromSnapshot() begin " +
                "roomId=$roomId roomState=${roomObject.state} " +
                "local=[$localBefore] snapshot=[$snapshotStr] " +
                "t=${System.currentTimeMillis()}")
        // The deletion check comes before the state is overwritten: only an OPEN to DELETED change
        // runs deletion handling, and the participants are then left alone.
        updatedAt = roomObject.updatedAt
        if (state == RoomState.OPEN && roomObject.state == RoomState.DELETED) {
            Logger.i("[${tag()}] refreshFromSnapshot() room was deleted server-side")
            onRoomDeleted(roomObject.deletedBy, roomObject.updatedAt)
            return
        }
        state = roomObject.state
        deletedBy = roomObject.deletedBy
        deletedAt = if (state == RoomState.DELETED) roomObject.updatedAt else deletedAt
        // A room already marked deleted here, or one that stays deleted, has no participants to
        // reconcile.
        if (state == RoomState.DELETED) return

        var addedCount = 0
        var stateReconciledCount = 0
        var endpointEnsuredCount = 0
        // Null when the room is not entered. Every snapshot entry is then treated as a remote
        // participant.
        val localParticipantId = participantCollection.localParticipant?.participantId
        roomObject.participants.forEach { snapshotParticipant ->
            if (snapshotParticipant.participantId == localParticipantId) {
                participantCollection.localParticipant?.update(snapshotParticipant)
                return@forEach
            }
            // An entry whose updatedAt is at or below the participant's last exit is treated as
            // describing someone who has already left.
            if (isObsoletedByRecentExit(snapshotParticipant.participantId,
                            snapshotParticipant.updatedAt)) {
                Logger.i("[${tag()}] refreshFromSnapshot() skip ADD for " +
                        "participant=${snapshotParticipant.participantId} " +
                        "(snapshot.updatedAt=${snapshotParticipant.updatedAt} " +
                        "<= recentExit.updatedAt=${recentlyExitedAt[snapshotParticipant.participantId]} — " +
                        "stale snapshot, already exited)")
                return@forEach
            }
            val added = participantCollection.insertRemoteParticipant(snapshotParticipant)
            if (added == null) {
                // Participant already present — patch its state from the snapshot and
                // count a missed CONNECTED event.
                val local = participantCollection.getRemoteParticipant(snapshotParticipant.participantId)
                    ?: return@forEach
                val localState = local.state
                val localUpdatedAt = local.updatedAt
                // A snapshot older than the cached participant is stale and is not applied.
                if (snapshotParticipant.updatedAt < localUpdatedAt) {
                    Logger.i("[${tag()}] refreshFromSnapshot() skip stale snapshot for " +
                            "participant=${snapshotParticipant.participantId} " +
                            "(local.updatedAt=$localUpdatedAt > " +
                            "snapshot.updatedAt=${snapshotParticipant.updatedAt}, " +
                            "local state=$localState)")
                    return@forEach
                }
                // The state before the update, saved above, is what lets a missed CONNECTED be
                // detected by comparison with the snapshot.
                participantCollection.updateRemoteParticipant(snapshotParticipant)
                if (localState != ParticipantState.CONNECTED
                        && snapshotParticipant.state == ParticipantState.CONNECTED) {
                    stateReconciledCount++
                    Logger.w("[${tag()}] refreshFromSnapshot() RECONCILED missed CONNECTED " +
                            "for participant=${local.participantId} " +
                            "(local was=$localState, snapshot=CONNECTED)")
                }
                return@forEach
            }
            // A newly added participant with a newer updatedAt than its exit record clears that
            // record, as the ENTERED push handler does.
            clearExitTombstoneIfNewer(snapshotParticipant.participantId,
                    snapshotParticipant.updatedAt)
            addedCount++
            Logger.w("[${tag()}] refreshFromSnapshot() ADDED missing participant=${added.participantId} " +
                    "state=${added.state} (recovered from server snapshot)")
            // The manager is told before listeners hear ENTERED, the same order as the ENTERED
            // push handler. Without a manager, dispatch drops the event anyway.
            participantManager?.onRemoteParticipantEntered(added)
            dispatchParticipantEvent(ParticipantEventType.ENTERED, added)
        }
        // Ensure every remote that is CONNECTED in the snapshot has its endpoint set up.
        val connectedFromSnapshot = roomObject.participants
                .filter { it.state == ParticipantState.CONNECTED }
                .filter { it.participantId != localParticipantId }
                .mapNotNull { snapshotParticipant ->
                    participantCollection.getRemoteParticipant(snapshotParticipant.participantId)
                }
        // Runs for every remote that is CONNECTED in the snapshot, including those just added or
        // already connected, and is skipped without a manager.
        connectedFromSnapshot.forEach { remote ->
            val manager = participantManager ?: return@forEach
            Logger.i("[${tag()}] refreshFromSnapshot() ensure endpoint " +
                    "participant=${remote.participantId} state=${remote.state}")
            manager.onRemoteParticipantConnected(remote)
            endpointEnsuredCount++
        }
        // Local participants missing from the snapshot are kept rather than removed,
        // to avoid a race with a stale snapshot; they are only logged here.
        val notInSnapshot = participantCollection.getRemoteParticipants().filterNot { remote ->
            remote.participantId == localParticipantId ||
                roomObject.participants.any { it.participantId == remote.participantId }
        }
        if (notInSnapshot.isNotEmpty()) {
            Logger.i("[${tag()}] refreshFromSnapshot() retained local-only participants " +
                    "(not removed to avoid stale-snapshot race): " +
                    "${notInSnapshot.joinToString(",") { it.participantId }}")
        }
        Logger.i("[${tag()}] refreshFromSnapshot() done " +
                "roomId=$roomId added=$addedCount stateReconciled=$stateReconciledCount " +
                "endpointEnsured=$endpointEnsuredCount " +
                "(stateReconciled>0 OR added>0 ⇒ a missed push was recovered) " +
                "t=${System.currentTimeMillis()}")
    }

    /**
     * Unlike refreshFromSnapshot(), this applies the room object without checking exit records or
     * per-participant timestamps, and it removes remotes missing from the object.
     */
    override fun update(roomObject: RoomObject) {
        Logger.v("[${tag()}] update() roomId: $roomId")
        updatedAt = roomObject.updatedAt
        // Deletion handling clears the participants before the loop below reads the room object's
        // participant list.
        if (state == RoomState.OPEN && roomObject.state == RoomState.DELETED) {
            onRoomDeleted(roomObject.deletedBy, roomObject.updatedAt)
        }
        state = roomObject.state
        deletedBy = roomObject.deletedBy
        deletedAt = if (state == RoomState.DELETED) roomObject.updatedAt else deletedAt
        // A room object that carries custom items replaces the local copy, as at construction.
        roomObject.customItems?.let { _customItems = it.toMutableMap() }

        // Every current remote starts as a removal candidate. Entries matched in the room object
        // are taken off the list, and whatever is left has gone from the server.
        val removedParticipants = participantCollection.getRemoteParticipants().toMutableList()
        for (updatedParticipant in roomObject.participants) {
            if (updatedParticipant.participantId == participantCollection.localParticipant?.participantId) {
                participantCollection.localParticipant?.update(updatedParticipant)
                continue
            }
            val newParticipant = participantCollection.insertRemoteParticipant(updatedParticipant)
            if (newParticipant == null) {
                val participant = participantCollection.updateRemoteParticipant(updatedParticipant) ?: continue
                // Removal goes by identity, so only the exact stored object returned by the update
                // is spared.
                removedParticipants.removeIfExists { it === participant }
                continue
            }

            // New entries only raise a listener event here. The participant manager is not told,
            // unlike in the push and snapshot paths.
            dispatchParticipantEvent(ParticipantEventType.ENTERED, newParticipant)
        }

        for (removedParticipant in removedParticipants) {
            val participant = participantCollection.removeRemoteParticipant(removedParticipant) ?: continue
            // Removed remotes get an EXITED event but no manager call and no exit record.
            dispatchParticipantEvent(ParticipantEventType.EXITED, participant)
        }
    }

    override fun isEntered(): Boolean {
        return participantManager != null || markAsEntered
    }

    /**
     * The when has one branch for each of the two RoomType values, so every room gets a manager:
     * audio-only large rooms use the MCU manager, small video rooms the full-mesh one.
     */
    private fun createParticipantManager(localParticipant: LocalParticipant, roomType: RoomType): ParticipantManager {
        val roomContext = RoomContext(context, commandSender, roomId, localParticipant, participantCollection)
        return when (roomType) {
            RoomType.LARGE_ROOM_FOR_AUDIO_ONLY -> AudioMcuParticipantManager(roomContext, participantManagerListener)
            RoomType.SMALL_ROOM_FOR_VIDEO -> FullMeshParticipantManager(roomContext, participantManagerListener)
        }
    }

    private fun dispatchParticipantEvent(eventType: ParticipantEventType, participant: RemoteParticipant) {
        Logger.v("[${tag()}] dispatchParticipantEvent(eventType: $eventType, participant: ${participant.participantId})")
        // Before enter or after exit, participant events are logged and dropped rather than
        // queued.
        if (!isEntered()) {
            Logger.v("[${tag()}] dispatchParticipantEvent(). Not entered yet.")
            return
        }
        SendBirdCall.runOnThreadOption {
            roomListeners.values.forEach {
                when (eventType) {
                    ParticipantEventType.ENTERED -> it.onRemoteParticipantEntered(participant)
                    ParticipantEventType.EXITED -> it.onRemoteParticipantExited(participant)
                    ParticipantEventType.STREAM_STARTED -> it.onRemoteParticipantStreamStarted(participant)
                    ParticipantEventType.AUDIO -> it.onRemoteAudioSettingsChanged(participant)
                    ParticipantEventType.VIDEO -> it.onRemoteVideoSettingsChanged(participant)
                }
            }
        }
    }

    private fun dispatchErrorEvent(e: SendBirdException, participant: Participant?) {
        Logger.v("[${tag()}] dispatchErrorEvent(e: $e, participant: ${participant?.participantId})")
        SendBirdCall.runOnThreadOption {
            roomListeners.values.forEach { it.onError(e, participant) }
        }
    }

    @Synchronized
    private fun onRoomDeleted(deletedBy: String = "", deletedAt: Long = 0L) {
        if (state == RoomState.DELETED) {
            Logger.v("[${tag()}] onRoomDeleted() room has already been deleted.")
            return
        }
        Logger.v("[${tag()}] onRoomDeleted()")
        // Captured before onLocalParticipantExited() clears the manager. Reading isEntered()
        // afterwards would always give false and no listener would hear onDeleted.
        val isEntered = isEntered()
        state = RoomState.DELETED
        this.deletedBy = deletedBy
        this.deletedAt = deletedAt
        // Example: deletedAt 0 leaves updatedAt unchanged, while deletedAt 1,700 sets it to 1,700.
        updatedAt = if (deletedAt > 0L) deletedAt else updatedAt

        onLocalParticipantExited()
        // All participants are dropped, so later reads of the participant lists return nothing for
        // a deleted room.
        participantCollection.clearAll()
        if (isEntered) {
            SendBirdCall.runOnThreadOption {
                roomListeners.forEach { it.value.onDeleted() }
            }
        }
    }

    internal fun onLocalParticipantDisconnectedByError(disconnectedReason: DisconnectedReason) {
        // Read first because onLocalParticipantExited() sets the local participant to null, and
        // the error event must still name who was disconnected.
        val participant = localParticipant
        onLocalParticipantExited()
        dispatchErrorEvent(disconnectedReason.asException(), participant)
    }

    private fun onLocalParticipantExited() {
        Logger.v("[${tag()}] onLocalParticipantExited() localParticipant: ${localParticipant}")
        // Teardown runs only while a local participant is set, so calling it again after exit or
        // deletion does nothing.
        participantCollection.localParticipant?.let {
            participantManager?.onLocalParticipantExited(it)
            participantManager = null
            participantCollection.localParticipant = null
            // Local has exited — the remote-exit tombstones are no longer needed.
            // Clear so a subsequent re-enter into the same room starts from a blank slate.
            recentlyExitedAt.clear()
            stopAliveTimer()
            cancelPostEnterRefresh()
        }
    }

    private fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[${tag()}] onRemoteParticipantExited(participant: $participant)")
        // The manager is told first so the participant's connection is dealt with before listeners
        // hear EXITED.
        participantManager?.onRemoteParticipantExited(participant)
        dispatchParticipantEvent(ParticipantEventType.EXITED, participant)
    }

    private fun startAliveTimer(roomId: String, participantId: String) {
        Logger.v("[${tag()}] startAliveTimer(roomId: $roomId, participantId: $participantId)")
        // A mutable counter the timer closure and response callbacks can both change. It counts
        // consecutive failed alive requests.
        val retryCounter = Ref.IntRef()
        // Any earlier timer is cancelled, so re-entering never leaves two alive loops running.
        aliveTimer?.cancel()
        // Fires at once and then every ALIVE_INTERVAL on a non-daemon timer thread. Each tick
        // sends a new request without waiting for the previous response.
        aliveTimer = timer("AliveTimer", false, 0L, ALIVE_INTERVAL) {
            commandSender.send(RoomAliveRequest(roomId, participantId)) { _, e ->
                if (e == null) {
                    retryCounter.element = 0
                } else if (++retryCounter.element >= ALIVE_RETRY_COUNT) {
                    stopAliveTimer()
                }
            }
        }
    }

    internal fun stopAliveTimer() {
        Logger.v("[${tag()}] stopAliveTimer()")
        aliveTimer?.cancel()
        aliveTimer = null
    }

    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long): Boolean {
        // Only strictly older data is rejected. Example: with 100 stored, affectedAt 90 returns
        // false, while 100 or 150 replaces the items and returns true.
        if (customItemsUpdatedAt > affectedAt) {
            return false
        }

        // A null map clears the stored items. The getter then reports an empty map.
        _customItems = customItems?.toMutableMap()
        customItemsUpdatedAt = affectedAt
        return true
    }

    private fun createRoomInvitation(inviter: User, invitee: User, room: Room): RoomInvitation {
        // A fresh random id each call means getOrPut always stores this new invitation, even for
        // the same inviter and invitee.
        val roomInvitationId = UUID.randomUUID().toString()
        val roomInvitation = RoomInvitation(roomInvitationId, inviter, invitee, room, commandSender)
        return roomInvitationMap.getOrPut(roomInvitationId) { roomInvitation }
    }

    // Shortly after entering, fetch a room snapshot once to recover push events
    // that may have been missed while the WebSocket was being set up.
    private fun schedulePostEnterRefresh() {
        // Skipped in test runs, so tests never start this background timer.
        if (BuildConfig.isRunningOnTest.get()) return
        // Cancelled first, so repeated scheduling leaves at most one pending refresh.
        postEnterRefreshTimer?.cancel()
        Logger.i("[${tag()}] schedulePostEnterRefresh() will fire in " +
                "${POST_ENTER_REFRESH_DELAY_MS}ms for missed-event recovery (room=$roomId)")
        // A new Timer per schedule. Its thread is released by cancel() in
        // cancelPostEnterRefresh(), called on local exit.
        postEnterRefreshTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() = triggerRefresh("post-enter")
            }, POST_ENTER_REFRESH_DELAY_MS)
        }
    }

    private fun cancelPostEnterRefresh() {
        postEnterRefreshTimer?.let {
            Logger.v("[${tag()}] cancelPostEnterRefresh() (room left before fire)")
            it.cancel()
        }
        postEnterRefreshTimer = null
    }

    private fun triggerRefresh(reason: String) {
        // Skipped outside an entered room, so unknown-participant events before enter or after
        // exit start no request.
        if (!isEntered()) {
            Logger.v("[${tag()}] refresh skipped (not entered) reason=$reason")
            return
        }
        // Log before sending so the request time is recorded even if no response arrives.
        val sentAt = System.currentTimeMillis()
        Logger.i("[${tag()}] refresh request sent " +
                "roomId=$roomId reason=$reason t=$sentAt")
        // The callback applies the snapshot only if the room is still entered when it arrives.
        commandSender.send(GetRoomRequest(roomId), TriggerRefreshCallback(sentAt, this, reason))
    }

    internal fun tag(): String {
        // Combines the class name with this instance's string form so log lines from different
        // rooms can be told apart.
        return "${RoomImpl::class.simpleName}, $this"
    }

    /**
     * Returns true when the participant has already been seen to exit at a time
     * >= this event's `updatedAt`; such an event is stale and should be ignored.
     */
    private fun isObsoletedByRecentExit(participantId: String, eventUpdatedAt: Long): Boolean {
        val exitedAt = recentlyExitedAt[participantId] ?: return false
        // Inclusive comparison: an event stamped exactly at the exit time counts as stale.
        return eventUpdatedAt <= exitedAt
    }

    private fun clearExitTombstoneIfNewer(participantId: String, eventUpdatedAt: Long) {
        val exitedAt = recentlyExitedAt[participantId] ?: return
        // Only strictly newer data removes the record. Equal timestamps were already rejected by
        // isObsoletedByRecentExit().
        if (eventUpdatedAt > exitedAt) {
            recentlyExitedAt.remove(participantId)
        }
    }

    private fun upsertExitTombstoneIfNewer(participantId: String, exitUpdatedAt: Long) {
        val existingExitedAt = recentlyExitedAt[participantId]
        // Keeps the largest exit time, so an out-of-order older exit push cannot lower the record.
        if (existingExitedAt == null || exitUpdatedAt > existingExitedAt) {
            recentlyExitedAt[participantId] = exitUpdatedAt
        }
    }

    /**
     * Selects which RoomListener callback dispatchParticipantEvent() calls.
     */
    internal enum class ParticipantEventType {
        ENTERED,
        EXITED,
        STREAM_STARTED,
        AUDIO,
        VIDEO
    }

    companion object {
        /**
         * Consecutive alive failures allowed before the alive timer stops itself.
         */
        private const val ALIVE_RETRY_COUNT = 8
        /**
         * Milliseconds between alive requests, also the timer's period.
         */
        private const val ALIVE_INTERVAL = 5_000L
        // Delay before the post-enter snapshot refresh.
        private const val POST_ENTER_REFRESH_DELAY_MS = 2_000L
    }
}
