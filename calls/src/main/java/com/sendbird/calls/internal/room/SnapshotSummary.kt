/*
 * Joins each participant object as participantId=state, separated by commas.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.internal.model.room.ParticipantObject

internal fun List<ParticipantObject>.summary(): String = joinToString(",") {
    "${it.participantId}=${it.state}"
}
