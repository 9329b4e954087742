/*
 * Reports that recording could not start: a null result and the exception for code 1800610; a null
 * handler does nothing.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class DirectCallImplStartRecordingError2(private val handler: RecordingStartedHandler?) : () -> Unit? {
    override fun invoke() = handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(1800610))
}
