/*
 * Callback for audio-device changes, giving the current device and all available devices.
 */
package com.sendbird.calls;

import java.util.Set;

interface BroadcastListener {
    void onAudioDeviceChanged(AudioDevice currentDevice, Set<AudioDevice> availableDevices);
}
