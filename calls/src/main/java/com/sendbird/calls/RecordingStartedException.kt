/*
 * Wraps a recording-start callback for later use: invoking it passes a null recording id and the
 * stored exception, and does nothing when the handler is null.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class RecordingStartedException(
    private val handler: RecordingStartedHandler?,
    private val e: SendBirdException
) : () -> Unit? {
    override fun invoke() = handler?.onRecordingStarted(null, e)
}
