/*
 * Selects an audio device on the call's active peer connection client, logs the result and reports
 * it through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.util.Logger

internal class SelectAudioDeviceAction(private val call: DirectCall,
                                       private val audioDevice: AudioDevice,
                                       private val handler: CompletionHandler?): () -> Unit {
    override fun invoke() {
        // With no active client the result falls back to false, so the handler receives an error.
        val result = call.activePeerConnectionClient?.selectAudioDevice(audioDevice) ?: false
        Logger.v(call.tag() + "selectAudioDevice result $result")
        val e = if (result) null else SendBirdException.getSendBirdException(1800402)
        SendBirdCall.runOnThreadOption {
            handler?.onResult(e)
        }
    }
}
