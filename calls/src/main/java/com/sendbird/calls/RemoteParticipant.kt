/*
 * Represents a participant other than the local one: assigning a video view stores it and forwards
 * it with this participant's id to the current participant action, and instances come only from
 * the companion factory.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.room.ParticipantAction
import com.sendbird.calls.internal.util.Logger

class RemoteParticipant private constructor(participantObject: ParticipantObject) :
    Participant(participantObject) {

    override var videoView: SendBirdVideoView? = null
        set(value) {
            Logger.v("[RemoteParticipant] setVideoView(videoView: $value)")
            field = value
            // Read once into a local so the null check and the call use the same action; when none
            // is set, the view is only stored.
            val action: ParticipantAction? = participantAction
            action?.setVideoView(participantId, false, field)
        }

    internal var attachedTo = ""

    internal fun clearAttachedTo() {
        attachedTo = ""
    }

    companion object {
        internal fun createRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant {
            return RemoteParticipant(participantObject)
        }
    }
}
