/*
 * Keeps a cache of rooms keyed by room id, filled from create and get responses and from
 * invitation push events. Each room it builds shares roomInternalListener, which passes received
 * invitations to every registered SendBirdCallListener. Create and fetch results go to the
 * caller's handler on the UI thread. The function from getEventListener routes room push commands
 * to the cached room, or builds one for an invitation push. isAlive tells the web socket client to
 * stay connected while any cached room is entered.
 */
package com.sendbird.calls.internal.room

import android.content.Context

import com.sendbird.calls.Room
import com.sendbird.calls.RoomInvitation
import com.sendbird.calls.RoomParams
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.command.room.CreateRoomRequest
import com.sendbird.calls.internal.command.room.CreateRoomResponse
import com.sendbird.calls.internal.command.room.GetRoomRequest
import com.sendbird.calls.internal.command.room.GetRoomResponse
import com.sendbird.calls.internal.command.room.event.RoomInvitationSentPushCommand
import com.sendbird.calls.internal.directcall.RoomInternalListener
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.internal.util.Logger

import java.util.concurrent.ConcurrentHashMap

internal class RoomManager(
    private val context: Context,
    private val commandSender: CommandSender
) : WebSocketClient.AliveDelegate, RoomFetchListener {
    /**
     * Rooms are only ever put into this map, never removed, so a room stays cached for the life of
     * this manager.
     */
    private val roomMap: MutableMap<String, RoomInternal> = ConcurrentHashMap()
    /**
     * Keyed by a caller-chosen identifier, so adding under an existing identifier replaces that
     * listener.
     */
    internal val sendBirdCallListeners: MutableMap<String, SendBirdCallListener> = ConcurrentHashMap()
    private val roomInternalListener = object : RoomInternalListener {
        override fun onInvitationReceived(invitation: RoomInvitation) {
            // Each listener gets its own task, run on whatever thread
            // SendBirdCall.runOnThreadOption selects.
            sendBirdCallListeners.values.forEach { listener ->
                SendBirdCall.runOnThreadOption {
                    Logger.v("[RoomManager] onInvitationReceived(invitation: $invitation")
                    listener.onInvitationReceived(invitation)
                }
            }
        }
    }

    internal fun createRoom(params: RoomParams, handler: RoomHandler?) {
        commandSender.send(CreateRoomRequest(params)) { command, ex ->
            if (command is CreateRoomResponse) {
                // A created room always replaces any cached entry with the same id, whereas
                // onRoomFetched updates an existing instance in place.
                val room = RoomImpl(context, commandSender, command.room)
                room.internalListener = roomInternalListener
                roomMap[room.roomId] = room
                SendBirdCall.runOnUIThread { handler?.onResult(room, null) }
            } else {
                SendBirdCall.runOnUIThread { handler?.onResult(null, ex) }
            }
        }
    }

    internal fun getRoomInvitation(roomInvitationId: String): RoomInvitation? {
        // Scans the invitations of every cached room and returns the first id match, or null when
        // none matches or the cache is empty.
        return roomMap.flatMap { entry ->
            entry.value.roomInvitationMap.values
        }.find { invitation ->
            invitation.roomInvitationId == roomInvitationId
        }
    }

    /**
     * Makes no server call and returns null for a room that was never created, fetched or pushed
     * here.
     */
    internal fun getCachedRoomById(roomId: String): RoomInternal? {
        return roomMap[roomId]
    }

    internal fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        commandSender.send(GetRoomRequest(roomId)) { command, ex ->
            if (command is GetRoomResponse) {
                // Routing through onRoomFetched reuses the cached Room object, so callers holding
                // it see the new data.
                val room = onRoomFetched(command.room)
                SendBirdCall.runOnUIThread { handler?.onResult(room, null) }
            } else {
                SendBirdCall.runOnUIThread { handler?.onResult(null, ex) }
            }
        }
    }

    override fun onRoomFetched(roomObject: RoomObject): Room {
        val roomId = roomObject.roomId
        val room = roomMap[roomId]

        // For example, fetching room "r1" twice returns the same instance both times, and the
        // second call only updates it.
        return room?.also {
            it.update(roomObject)
        } ?: run {
            val newRoom = RoomImpl(context, commandSender, roomObject)
            roomMap[roomId] = newRoom
            newRoom.internalListener = roomInternalListener
            newRoom
        }
    }

    override fun isAlive(): Boolean {
        // An empty cache, or one with no entered room, yields false.
        return roomMap.values.any { room -> room.isEntered() }
    }

    internal fun addSendBirdCallListener(identifier: String, listener: SendBirdCallListener) {
        Logger.v("[RoomManager] addListener(identifier: $identifier)")
        sendBirdCallListeners[identifier] = listener
    }

    internal fun removeSendBirdCallListener(identifier: String): SendBirdCallListener? {
        Logger.v("[RoomManager] removeListener(identifier: $identifier)")
        return sendBirdCallListeners.remove(identifier)
    }

    internal fun removeAllSendBirdCallListeners() {
        Logger.v("[RoomManager] removeAllListeners()")
        // keys is a live view of the ConcurrentHashMap, whose iterator tolerates removal during
        // the loop without throwing ConcurrentModificationException.
        val identifiers = sendBirdCallListeners.keys
        identifiers.forEach { identifier ->
            removeSendBirdCallListener(identifier)
        }
    }

    /**
     * Only an invitation push creates a room. Any other command yields null, so that event is
     * dropped.
     */
    private fun createInternalRoom(command: Command): RoomInternal? {
        return when (command) {
            is RoomInvitationSentPushCommand -> {
                val room = RoomImpl(context, commandSender, command.room)
                room.internalListener = roomInternalListener
                roomMap[room.roomId] = room
                room
            }

            else -> null
        }
    }

    /**
     * The returned function ignores every command that is not a RoomPushCommand.
     */
    internal fun getEventListener(): (Command) -> Unit {
        return fun(command: Command) {
            Logger.v("[RoomManager] onEvent(command: ${command.javaClass.simpleName})")
            // A push for a cached room goes straight to it. For an unseen room such as "r2", an
            // invitation push first caches a new room and then delivers the event to it.
            when (command) {
                is RoomPushCommand -> {
                    (roomMap[command.roomId] ?: createInternalRoom(command))?.onEvent(command)
                }
                else -> Unit
            }
        }
    }
}
