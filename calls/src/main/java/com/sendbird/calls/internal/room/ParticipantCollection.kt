/*
 * Tracks a room's participants: remote participants built from participant objects and matched by
 * participantId, plus an optional local participant assigned from outside. Every method is
 * synchronized on the instance, and the list reads return copies. Insert, update and remove return
 * null when no participant matched, so callers can tell whether the event changed anything.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.Participant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.removeIfExists

internal class ParticipantCollection(participantObjects: List<ParticipantObject>) {

    /**
     * insertRemoteParticipant adds a participant only if its participantId is not already present.
     */
    private val remoteParticipants: MutableList<RemoteParticipant> = mutableListOf()
    internal var localParticipant: LocalParticipant? = null

    init {
        remoteParticipants.addAll(participantObjects.map { RemoteParticipant.createRemoteParticipant(it) })
    }

    /**
     * Remotes come first and the local participant is added last when set, so two remotes and a
     * local give three entries.
     */
    @Synchronized
    internal fun getParticipants(): List<Participant> =
        remoteParticipants.toMutableList<Participant>().also { participants ->
            localParticipant?.let { participants.add(it) }
        }

    /**
     * A copy, so callers can iterate it while participants come and go.
     */
    @Synchronized
    internal fun getRemoteParticipants(): List<RemoteParticipant> = remoteParticipants.toList()

    @Synchronized
    internal fun getRemoteParticipant(participantId: String): RemoteParticipant? =
        remoteParticipants.find { it.participantId == participantId }

    @Synchronized
    internal fun insertRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? {
        Logger.v("[${ParticipantCollection::class.simpleName}] insertRemoteParticipant(participant: $participantObject)")
        // A known id returns null and keeps the existing object rather than replacing it.
        val targetParticipant = remoteParticipants.find { it.participantId == participantObject.participantId }
        if (targetParticipant != null) return null

        return participantObject
            .toRemoteParticipant()
            .also { remoteParticipants.add(it) }
    }

    @Synchronized
    internal fun updateRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? {
        Logger.v("[${ParticipantCollection::class.simpleName}] updateRemoteParticipant(participant: $participantObject)")
        // Updates the same object callers may already hold. An unknown id returns null.
        return remoteParticipants.find { it.participantId == participantObject.participantId }
            ?.apply { update(participantObject) }
    }

    @Synchronized
    internal fun removeRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? {
        Logger.v("[${ParticipantCollection::class.simpleName}] removeRemoteParticipant(participant: $participantObject)")
        // The removed participant still takes the object's latest state before it is returned.
        return removeIfExists(remoteParticipants) { it.participantId == participantObject.participantId }
            ?.apply { update(participantObject) }
    }

    @Synchronized
    internal fun removeRemoteParticipant(participant: RemoteParticipant): RemoteParticipant? {
        Logger.v("[${ParticipantCollection::class.simpleName}] removeRemoteParticipant(participant: $participant)")
        // Matches by id rather than identity, and the match is returned without being updated.
        return removeIfExists(remoteParticipants) { it.participantId == participant.participantId }
    }

    @Synchronized
    internal fun clearAttachedTo() {
        // Only each remote's attachment is cleared, and the list itself stays intact.
        remoteParticipants.forEach { it.clearAttachedTo() }
    }

    @Synchronized
    internal fun clearAll() {
        localParticipant = null
        remoteParticipants.clear()
    }
}
