package com.sendbird.calls.internal.util

import com.sendbird.calls.RecordingOptions
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Type and size only, so a log line does not carry the whole SDP.
 */
internal fun SessionDescription.toLogFormat(): String {
    return "SessionDescription(type: ${type.canonicalForm()}, length: ${description?.length ?: 0})"
}

internal fun IceCandidate.toLogFormat(): String {
    return "IceCandidate(sdpMid: $sdpMid, sdpMLineIndex: $sdpMLineIndex, sdp: $sdp)"
}

/**
 * True for the three types that record video, which only a video call has.
 */
internal fun RecordingOptions.RecordingType.isVideoCallRequired(): Boolean {
    return this == RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO ||
        this == RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO ||
        this == RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
}
