/*
 * Reports a change in a call's recording state; the getter builds a new JSON object on each read,
 * with the call and recording ids and the type and status as strings.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RecordingStatusRequest(
    private val callId: String,
    private val recordingId: String,
    private val recordingType: RecordingOptions.RecordingType,
    private val recordingStatus: RecordingStatus
) : DirectCallRequest(
    Constants.COMM, Constants.TYPE_RECORDING
) {
    /**
     * The request is sent without waiting for an acknowledgement.
     */
    override val isAckRequired = false

    override val dataObject: JsonObject
        get() {
            val dataObj = JsonObject()
            dataObj.addProperty("call_id", callId)
            dataObj.addProperty("recording_id", recordingId)
            // Both enums are written through toString, so the JSON holds whatever text toString
            // returns.
            dataObj.addProperty("recording_type", recordingType.toString())
            dataObj.addProperty("recording_status", recordingStatus.toString())
            return dataObj
        }
}
