/*
 * Reports a failed recording start to the handler with a null recording ID and the exception given
 * at construction.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class StartRecordingErrorAction(private val e: SendBirdException,
                                         private val call: DirectCall,
                                         private val options: RecordingOptions,
                                         private val handler: RecordingStartedHandler?) : () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(null, e)
    }
}
