/*
 * Reports a failed recording start with a null recording ID and an error from this file's fixed
 * code.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class StartRecordingFailure4(private val handler: RecordingStartedHandler?): () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(1800611))
    }
}
