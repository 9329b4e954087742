/*
 * Lets the app control its own participant's microphone, camera and video view by passing each
 * request, with this participant's id, to participantAction. The audio and video flags change only
 * when that action returns true. A failed action, or a null participantAction, leaves them as they
 * were.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.util.Logger

class LocalParticipant private constructor(participantObject: ParticipantObject) : Participant(participantObject) {

    override var videoView: SendBirdVideoView? = null
        set(value) {
            Logger.v("[LocalParticipant] setVideoView(videoView: $value)")
            field = value
            // The view is stored before it is forwarded, so the getter returns it even when
            // participantAction is null and nothing is forwarded.
            participantAction?.setVideoView(participantId, true, videoView)
        }

    fun muteMicrophone() {
        Logger.v("[LocalParticipant] muteMicrophone()")
        if (participantAction?.muteMicrophone(participantId) == true) {
            isAudioEnabled = false
        }
    }

    fun unmuteMicrophone() {
        Logger.v("[LocalParticipant] unmuteMicrophone()")
        if (participantAction?.unmuteMicrophone(participantId) == true) {
            isAudioEnabled = true
        }
    }

    fun stopVideo() {
        if (participantAction?.stopVideo(participantId) == true) {
            isVideoEnabled = false
        }
    }

    fun startVideo() {
        if (participantAction?.startVideo(participantId) == true) {
            isVideoEnabled = true
        }
    }

    fun switchCamera(handler: CompletionHandler?) {
        participantAction?.switchCamera(participantId, handler)
    }

    companion object {
        internal fun createLocalParticipant(participantObject: ParticipantObject): LocalParticipant {
            return LocalParticipant(participantObject)
        }
    }
}
