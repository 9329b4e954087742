/*
 * Reports a failed capture to the handler with no image and an error from its own fixed code.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CaptureVideoViewHandler

internal class CaptureVideoViewErrorCallback2(private val handler: CaptureVideoViewHandler?): () -> Unit {
    override fun invoke() {
        handler?.onCaptured(null, SendBirdException.getSendBirdException(1800602))
    }
}
