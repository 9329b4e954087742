/*
 * Describes the device for push registration, by default as model-manufacturer and the Android SDK
 * level.
 */
package com.sendbird.calls.internal.model

import android.os.Build

internal data class PushDeviceInfo(
    val deviceManufacturer: String = "${Build.MODEL}-${Build.MANUFACTURER}",
    val deviceOs: String = "android-${Build.VERSION.SDK_INT}"
)
