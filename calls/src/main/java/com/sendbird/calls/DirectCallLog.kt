package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The direct call log class. Class to provide a brief information about related call log.
 */
class DirectCallLog internal constructor(
    /**
     * Gets the identifier of call log.
     */
    @SerializedName("call_id") val callId: String? = null,

    /**
     * Returns the time that the request was initiated, in milliseconds (= 1/1,000 of a second).
     */
    @SerializedName("started_at") val startedAt: Long = 0L,

    /**
     * Returns the time that the call ended, in milliseconds (= 1/1,000 of a second)
     */
    @SerializedName("ended_at") val endedAt: Long = 0L,

    /**
     * Returns the length of the call in milliseconds (=1/1,000 of a second). This value is retrieved from the [endedAt] and [startedAt].
     */
    @SerializedName("duration") val duration: Long = 0L,

    /**
     * Returns a descriptor used to denote the role of a user in relation to a call log entry: caller or callee.
     */
    @SerializedName("user_role") val myRole: DirectCallUserRole? = null,

    /**
     * Returns the identifier of the user who ended the call.
     */
    @SerializedName("ended_by") val endedUserId: String? = null,

    /**
     * Gets the call participants.
     */
    @SerializedName("participants") val users: List<DirectCallUser> = emptyList(),

    /**
     * Returns a descriptor used to describe the result outcome of the call.
     */
    @SerializedName("end_result") val endResult: DirectCallEndResult = DirectCallEndResult.NONE,

    /**
     * Returns a Boolean used to denote whether the call log associated with the video call or not.
     */
    @SerializedName("is_video_call") val isVideoCall: Boolean = false,

    /**
     * Returns custom items.
     */
    @SerializedName("custom_items") val customItems: Map<String, String>? = null,

    /**
     * Returns whether this call log was received from the server.
     */
    val isFromServer: Boolean = true,

    ) : Serializable {

    /**
     * This is not a constructor parameter, so it starts null and is filled only from the
     * serialized call_relay value.
     */
    @SerializedName("call_relay")
    internal var relayProtocol: String? = null

    /**
     * Gets the calling user who ended the call.
     */
    val endedBy: DirectCallUser? get() {
        // The first participant whose userId equals endedUserId wins. Returns null when none
        // matches, including an empty list.
        for (user in users) {
            if (user.userId == endedUserId) {
                return user
            }
        }
        return null
    }

    /**
     * Gets the caller.
     */
    val caller: DirectCallUser? get() {
        // If several participants are marked CALLER, the earliest in list order is returned.
        // Returns null when none is.
        for (user in users) {
            if (user.role == DirectCallUserRole.CALLER) {
                return user
            }
        }
        return null
    }

    /**
     * Gets the callee.
     */
    val callee: DirectCallUser? get() {
        // The same rule as the caller lookup applies: the first CALLEE in list order, or null.
        for (user in users) {
            if (user.role == DirectCallUserRole.CALLEE) {
                return user
            }
        }
        return null
    }
}
