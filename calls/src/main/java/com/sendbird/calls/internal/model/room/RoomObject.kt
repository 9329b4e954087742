/*
 * Holds a snapshot of one room as parsed from JSON: identity, timestamps, creator, state, current
 * participants, type and custom items.
 */
package com.sendbird.calls.internal.model.room

import com.sendbird.calls.RoomState
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomObject(
    @SerializedName("room_id")
    internal val roomId: String = "",
    @SerializedName("created_at")
    internal val createdAt: Long = 0,
    @SerializedName("updated_at")
    internal val updatedAt: Long = 0,
    @SerializedName("created_by")
    internal val createdBy: String = "",
    @SerializedName("state")
    internal val state: RoomState,
    @SerializedName("current_participants")
    internal val participants: List<ParticipantObject> = ArrayList(),
    @SerializedName("room_type")
    internal val roomType: String = "",
    @SerializedName("deleted_by")
    internal val deletedBy: String = "",
    @SerializedName("custom_items")
    internal val customItems: Map<String, String>? = null
)
