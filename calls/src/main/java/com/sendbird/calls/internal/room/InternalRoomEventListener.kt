/*
 * Lists the participant lifecycle callbacks that RoomImpl makes on its participant manager. The
 * full-mesh manager overrides them to open and close one endpoint per participant.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.RemoteParticipant

/**
 * Participant events the room hands on to its participant manager.
 */
internal interface InternalRoomEventListener {
    fun onLocalParticipantEntered(participant: LocalParticipant)
    fun onLocalParticipantExited(participant: LocalParticipant)
    fun onRemoteParticipantEntered(participant: RemoteParticipant)
    fun onRemoteParticipantExited(participant: RemoteParticipant)
    /**
     * RoomImpl may send this more than once for the same participant, for example on every
     * snapshot refresh. The full-mesh manager ignores a repeat once that participant's endpoint
     * exists.
     */
    fun onRemoteParticipantConnected(participant: RemoteParticipant)
}
