package com.sendbird.calls.internal.room

import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler

/**
 * Media actions a Participant forwards, by its participantId, to the manager it is attached to.
 * The Boolean results tell whether the local change was applied.
 */
internal interface ParticipantAction {
    fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?)
    fun muteMicrophone(participantId: String): Boolean
    fun unmuteMicrophone(participantId: String): Boolean
    fun stopVideo(participantId: String): Boolean
    fun startVideo(participantId: String): Boolean
    fun switchCamera(participantId: String, handler: CompletionHandler?)

    /**
     * Does nothing by default; managers without a per-participant audio track keep it.
     */
    fun resumeAudioTrack(participantId: String) {}
    fun fetchBluetoothDevices(participantId: String)
    fun resumeVideoCapturer(participantId: String)
}
