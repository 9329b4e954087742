/*
 * Joins each remote participant as participantId=state, separated by commas.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.RemoteParticipant

internal fun List<RemoteParticipant>.summary(): String = joinToString(",") {
    "${it.participantId}=${it.state}"
}
