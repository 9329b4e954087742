/*
 * Describes a camera by name, facing position and optional camera2 characteristics.
 */
package com.sendbird.calls

import android.hardware.camera2.CameraCharacteristics

class VideoDevice private constructor(
    val deviceName: String,
    val position: Position,
    val cameraCharacteristics: CameraCharacteristics?
) {
    enum class Position {
        FRONT,
        BACK,
        UNSPECIFIED
    }

    companion object {
        /**
         * The constructor is private, so this internal factory is the only way to create
         * instances, and only code in the same module can call it.
         */
        internal fun createVideoDevice(
            deviceName: String,
            position: Position,
            cameraCharacteristics: CameraCharacteristics?
        ): VideoDevice {
            return VideoDevice(deviceName, position, cameraCharacteristics)
        }
    }
}
