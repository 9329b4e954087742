/*
 * Reports a failed video device selection to the handler with the ERR_CAMERA_SWITCH exception.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class DirectCallImplSelectVideoDeviceError(private val handler: CompletionHandler?) : () -> Unit? {
    override fun invoke() = handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
}
