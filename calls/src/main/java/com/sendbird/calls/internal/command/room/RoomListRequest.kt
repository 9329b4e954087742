/*
 * Builds the GET request that lists rooms one page at a time, turning RoomListQuery.Params and an
 * optional paging token into a query string. The token comes from the previous page's
 * RoomListResponse.nextToken and is null for the first page.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.RoomListQuery
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.toQueryString

internal class RoomListRequest(private val params: RoomListQuery.Params, private val nextToken: String?) :
    ApiRequest, Respondable<RoomListResponse> {
    override val isSessionTokenRequired get() = true
    override val url: String get() = "/v1/rooms"
    override val method: ApiRequest.HttpRequestMethod get() = ApiRequest.HttpRequestMethod.GET

    override val payload: String get() {
        val queryMap = hashMapOf<String, String>()
        queryMap["limit"] = params.limit.toString()
        // An empty id list leaves this key out instead of sending an empty value, and created user
        // ids are handled the same way.
        if (params.roomIds.isNotEmpty()) {
            queryMap["room_ids"] = params.roomIds.joinToString(",")
        }
        // A null type is sent as "all", so this key appears on every request.
        queryMap["type"] = params.type?.asString ?: "all"
        params.state?.let { queryMap["state"] = it.asString }
        params.createdAtRange?.let { range ->
            range.lowerBound?.let { queryMap["created_at_start_date"] = it.toString() }
            range.upperBound?.let {
                // The upper bound is sent one higher, so 1000 becomes 1001. Long.MAX_VALUE is kept
                // as is, because adding one to it would wrap to Long.MIN_VALUE.
                val end = if (it == Long.MAX_VALUE) it else it + 1
                queryMap["created_at_end_date"] = end.toString()
            }
        }
        params.currentParticipantCountRange?.let { range ->
            range.lowerBound?.let { queryMap["current_participant_range_gte"] = it.toString() }
            range.upperBound?.let { queryMap["current_participant_range_lte"] = it.toString() }
        }
        if (params.createdUserIds.isNotEmpty()) {
            queryMap["created_by_user_ids"] = params.createdUserIds.joinToString(",")
        }
        nextToken?.let { queryMap["next"] = it }
        return queryMap.toQueryString()
    }

    override val responseClass: Class<*> get() = RoomListResponse::class.java
}
