/*
 * Recording update pushed for a direct call, read from JSON into a recording id, type and status
 * that code outside the class cannot change.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RecordingStatusPushCommand : DirectCallPushCommand(Constants.COMM, Constants.TYPE_RECORDING) {
    @SerializedName("recording_id")
    internal var recordingId: String? = null
        private set

    @SerializedName("recording_type")
    internal var recordingType: RecordingOptions.RecordingType? = null
        private set

    /**
     * Starts as NONE; unlike the other two fields it is a val and is never null.
     */
    @SerializedName("recording_status")
    internal val recordingStatus: RecordingStatus = RecordingStatus.NONE
}
