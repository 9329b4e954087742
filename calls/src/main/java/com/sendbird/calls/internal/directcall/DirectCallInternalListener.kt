/*
 * Declares the internal callbacks for a DirectCall: ringing, audio device changes, recording
 * results, hold and activation. The recording callback's file path and exception are both
 * nullable.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.DirectCall
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdException

internal interface DirectCallInternalListener {
    fun onCallRinging(call: DirectCall)
    fun onCallAudioDeviceChanged(call: DirectCall, currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
    fun onCallRecorded(call: DirectCall, recordingId: String, recordingOption: RecordingOptions, filePath: String?, e: SendBirdException?)
    fun onCallHolded(call: DirectCall)
    fun onCallActivated(call: DirectCall, holdActiveCalls: Boolean)
}
