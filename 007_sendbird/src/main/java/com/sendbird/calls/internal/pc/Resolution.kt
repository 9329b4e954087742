package com.sendbird.calls.internal.pc

/**
 * The constructor is private, so these four presets are the only instances.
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
    }
}
