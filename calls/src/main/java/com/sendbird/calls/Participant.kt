/*
 * Holds one room participant's state, copied from a ParticipantObject at construction. Identity
 * and entry time stay fixed, while update() overwrites the rest from newer objects. Assigning a
 * participantAction hands it the current video view, and each subclass supplies its own videoView
 * storage.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.room.ParticipantAction
import java.io.Serializable

sealed class Participant(participantObject: ParticipantObject) : Serializable {

    /**
     * Identity and entry time are fixed at construction, and update() never changes them.
     */
    val participantId: String = participantObject.participantId
    val enteredAt: Long = participantObject.enteredAt
    internal val clientId: String = participantObject.clientId

    var updatedAt: Long = participantObject.updatedAt
        internal set
    var exitedAt: Long? = participantObject.exitedAt
        internal set
    var duration: Long? = participantObject.duration
        internal set
    var state: ParticipantState = participantObject.state
        internal set
    var user: User = participantObject.user
        internal set
    var isVideoEnabled: Boolean = participantObject.isVideoOn
        internal set

    /**
     * Subclasses own this property, so the setter below reads whatever view the subclass holds at
     * assignment time.
     */
    abstract var videoView: SendBirdVideoView?

    var isAudioEnabled: Boolean = participantObject.isAudioOn
        internal set

    internal var participantAction: ParticipantAction? = null
        set(value) {
            // Runs before the field is stored: a non-null action registers the current videoView
            // under participantId, flagged true only for LocalParticipant, and assigning null
            // skips registration.
            value?.run { setVideoView(participantId, this@Participant is LocalParticipant, videoView) }
            field = value
        }

    /**
     * Overwrites every mutable field from the given object, including audio and video flags set
     * earlier by local mute or video calls.
     */
    internal fun update(participantObject: ParticipantObject) {
        updatedAt = participantObject.updatedAt
        exitedAt = participantObject.exitedAt
        duration = participantObject.duration
        state = participantObject.state
        user = participantObject.user
        isVideoEnabled = participantObject.isVideoOn
        isAudioEnabled = participantObject.isAudioOn
    }
}
