/*
 * Starts the audio manager on the call's active peer connection client and forwards device changes
 * to the call's listener. If the call is still dialing, it plays the dialing sound.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.state.DirectCallDialingState

internal class StartAudioManagerAction(private val call: DirectCall): () -> Unit {
    override fun invoke() {
        call.activePeerConnectionClient?.let {
            it.startAudioManager(
                call.isVideoCall,
                { currentDevice, availableDevices ->
                    call.audioDeviceChangeListener?.invoke(currentDevice, availableDevices)
                })

            // This is reached only when an active client exists.
            if (call.stateManager.currentState is DirectCallDialingState) {
                call.playSound(SendBirdCall.SoundType.DIALING)
            }
        }
    }
}
