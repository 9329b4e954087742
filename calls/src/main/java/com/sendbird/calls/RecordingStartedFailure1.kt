/*
 * Wraps a recording-start failure for later use: invoking it passes a null recording id and an
 * exception built from code 1800611.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class RecordingStartedFailure1(private val handler: RecordingStartedHandler?) : () -> Unit? {
    override fun invoke() = handler?.onRecordingStarted(
        null,
        SendBirdException.getSendBirdException(1800611)
    )
}
