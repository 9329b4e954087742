package com.sendbird.calls

/**
 * Type of audio device.
 */
enum class AudioDevice {
    /**
     * Device type representing a device with only one speaker located next to the ear,
     * used for telephone conversations.
     */
    EARPIECE,

    /**
     * Device type representing a device with a speakerphone,
     * used for speaker conversations
     */
    SPEAKERPHONE,

    /**
     * Device type representing a device with a wired headset,
     * used for wired headset conversations
     */
    WIRED_HEADSET,

    /**
     * Device type representing a device with a Bluetooth earpiece,
     * used for Bluetooth earpiece conversations
     */
    BLUETOOTH
}
