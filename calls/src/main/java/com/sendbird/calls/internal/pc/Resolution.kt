package com.sendbird.calls.internal.pc

/**
 * The constructor is private, so instances are these four presets or come from customResolution.
 */
class Resolution private constructor(internal val width: Int, internal val height: Int) {
    override fun toString(): String {
        return "Resolution(width=$width, height=$height)"
    }

    companion object {
        val RESOLUTION_720P = Resolution(1280, 720)
        val RESOLUTION_540P = Resolution(960, 540)
        val RESOLUTION_480P = Resolution(848, 480)
        val RESOLUTION_360P = Resolution(640, 360)

        internal fun customResolution(width: Int, height: Int): Resolution = Resolution(width, height)
    }
}

/**
 * Capture, adaptation and recording size when nothing else is asked for.
 */
internal val DEFAULT_RESOLUTION: Resolution = Resolution.RESOLUTION_720P
