/*
 * Reports a camera switch failure to the handler with the ERR_CAMERA_SWITCH error.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class SelectVideoDeviceErrorAction(private val handler: CompletionHandler?) : () -> Unit {
    override fun invoke() {
        handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
    }
}
