/*
 * Reports a started recording to the handler with the recorder's recordingId and no error. A null
 * handler means nothing is reported.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.pc.Recorder

internal class StartRecordingStartedAction(private val recorder: Recorder,
                                           private val text: String,
                                           private val call: DirectCall,
                                           private val options: RecordingOptions,
                                           private val handler: RecordingStartedHandler?): () -> Unit {
    override fun invoke() {
        // The ID is read from the recorder when this runs, not when the action is built.
        handler?.onRecordingStarted(recorder.recordingId, null)
    }
}
