/*
 * Reports a failed capture to the handler: no image, plus the exception for code 1800602; a null
 * handler does nothing.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CaptureVideoViewHandler

internal class DirectCallImplCaptureVideoViewError2(private val handler: CaptureVideoViewHandler?) : () -> Unit? {
    override fun invoke() = handler?.onCaptured(null, SendBirdException.getSendBirdException(1800602))
}
