/*
 * Reports a failed recording start to the handler with a null recording ID and an error from a
 * fixed code.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class StartRecordingFailure1(private val handler: RecordingStartedHandler?): () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(1800616))
    }
}
