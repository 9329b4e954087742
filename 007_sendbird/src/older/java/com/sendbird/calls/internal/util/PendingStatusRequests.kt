/*
 * Records local video and audio toggles and later, once a command sender and call ID exist, sends
 * a status request for each recorded value that differs from its initial value.
 */
package com.sendbird.calls.internal.util

import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.AudioStatusRequest
import com.sendbird.calls.internal.command.VideoStatusRequest

/**
 * Holds local audio/video status changes until they can be sent.
 */
class PendingStatusRequests {
    var isLocalVideoEnabled: Boolean? = null
    var isLocalAudioEnabled: Boolean? = null

    fun send(
        commandSender: CommandSender?,
        callId: String?,
        isInitialLocalVideoEnabled: Boolean,
        isInitialLocalAudioEnabled: Boolean
    ) {
        // Without either one nothing is sent, and the recorded values are kept.
        if (commandSender == null || callId == null) return
        isLocalVideoEnabled?.let {
            // Example: initial true with recorded false sends a request; recorded true sends
            // nothing.
            if (it != isInitialLocalVideoEnabled) {
                commandSender.send(VideoStatusRequest(callId, it), null)
            }
        }
        isLocalAudioEnabled?.let {
            if (it != isInitialLocalAudioEnabled) {
                commandSender.send(AudioStatusRequest(callId, it), null)
            }
        }
    }
}
