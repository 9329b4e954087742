/*
 * Wraps a recording-start success for later use; the recording id is read from the recorder only
 * at invoke time, so it reflects the recorder's value then.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.pc.Recorder

internal class RecordingStartedSuccess(
    private val handler: RecordingStartedHandler?,
    private val recorder: Recorder
) : () -> Unit? {
    override fun invoke() = handler?.onRecordingStarted(recorder.recordingId, null)
}
