package com.sendbird.calls.internal.pc

import com.sendbird.calls.AudioDevice

/**
 * Told whenever the selected audio device or the set of available ones changes.
 */
fun interface AudioManagerEvents {
    fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
}
