/*
 * Forwards the given audio-device selection error, which may be null, unchanged to the handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class DirectCallImplSelectAudioDeviceError(private val handler: CompletionHandler?, private val e: SendBirdException?) : () -> Unit? {
    override fun invoke() = handler?.onResult(e)
}
