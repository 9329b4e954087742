package com.sendbird.calls

import com.sendbird.calls.handler.RoomListQueryResultHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.room.RoomListRequest
import com.sendbird.calls.internal.command.room.RoomListResponse
import com.sendbird.calls.internal.room.RoomFetchListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances are built only through createRoomListQuery.
 */
class RoomListQuery private constructor(
    private val params: Params,
    private val commandSender: CommandSender,
    private val roomFetchListener: RoomFetchListener
) {
    private val _isLoading = AtomicBoolean(false)
    val isLoading: Boolean get() = _isLoading.get()

    private val _hasNext = AtomicBoolean(true)
    /**
     * The setter keeps _hasNext in step, and a null token marks the last page. The first request
     * still runs because _hasNext starts true while the token is null.
     */
    private var nextToken: String? = null
        set(value) {
            _hasNext.set(value != null)
            field = value
        }

    fun hasNext(): Boolean = _hasNext.get()

    fun next(handler: RoomListQueryResultHandler?) {
        if (!hasNext()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(emptyList(), null)
            }
            return
        }
        // Only one request may be in flight at a time. A concurrent call gets error 1800206 and an
        // empty list instead of being queued.
        if (!_isLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(emptyList(), SendBirdException.getSendBirdException(SendBirdError.ERR_QUERY_IN_PROGRESS))
            }
            return
        }
        val cmd = RoomListRequest(params, nextToken)
        commandSender.send(cmd) { response, e ->
            _isLoading.set(false)
            if (e != null) {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(emptyList(), e)
                }
            } else if (response is RoomListResponse) {
                // This is set before results are delivered. A null token here ends paging, so
                // later calls send nothing and return an empty list with no error.
                nextToken = response.nextToken
                // Rooms are ordered newest first whatever order the response used, and the handler
                // receives the objects returned by roomFetchListener.
                response.roomObjects.sortedByDescending { it.createdAt }.map { roomObject ->
                    roomFetchListener.onRoomFetched(roomObject)
                }.run {
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(this, null)
                    }
                }
            } else {
                // Any response that is not a RoomListResponse is reported as error 1800205.
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(emptyList(), SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE))
                }
            }
        }
    }

    class Params {
        var limit: Int = 10; private set
        var type: RoomType? = null; private set
        var state: RoomState? = null; private set
        var currentParticipantCountRange: Range? = null; private set
        var roomIds: List<String> = listOf(); private set
        var createdAtRange: Range? = null; private set
        var createdUserIds: List<String> = listOf(); private set

        /**
         * Sets the number of rooms to be retrieved in a single `next()` call.
         *
         * The maximum number is 100, and the default value is 10.
         */
        fun setLimit(limit: Int): Params {
            // The limit is clamped to 1..100, so 0 becomes 1 and 250 becomes 100.
            this.limit = limit.coerceAtLeast(1).coerceAtMost(100)
            return this
        }

        /**
         * Sets the [type of a room][RoomType] that you want to retrieve.
         */
        fun setType(type: RoomType): Params {
            this.type = type
            return this
        }

        /**
         * Sets the [state][RoomState] of a room that you want to retrieve.
         */
        fun setState(state: RoomState): Params {
            this.state = state
            return this
        }

        /**
         * Sets a range of current participating user counts for the rooms you want to retrieve.
         * To retrieve rooms having a specific user count, set the same value to the [max][Range.max]
         * and [min][Range.min] attributes.
         */
        fun setRangeForCurrentParticipantCount(range: Range): Params {
            this.currentParticipantCountRange = range
            return this
        }

        /**
         * Sets [room IDs][Room.roomId] to filter and retrieve rooms.
         */
        fun setRoomIds(roomIds: List<String>): Params {
            this.roomIds = roomIds
            return this
        }

        /**
         * Sets a range for creation times for rooms you want to retrieve. You can ensure that you
         * retrieve only rooms up to a given time by specifying the range through the `max` attribute.
         * Otherwise, you can retrieve rooms using a specific start time on the `min` attribute.
         */
        fun setRangeForCreatedAt(range: Range): Params {
            this.createdAtRange = range
            return this
        }

        /**
         * Sets [user IDs][DirectCallUser.userId] of rooms created by the users in the user ID
         * list of this parameter.
         */
        fun setCreatedByUserIds(userIds: List<String>): Params {
            this.createdUserIds = userIds
            return this
        }
    }

    companion object {
        internal fun createRoomListQuery(
            params: Params,
            commandSender: CommandSender,
            roomFetchListener: RoomFetchListener
        ): RoomListQuery {
            return RoomListQuery(params, commandSender, roomFetchListener)
        }
    }
}
