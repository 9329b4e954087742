package com.sendbird.calls.internal.util

import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.GZIPOutputStream

/**
 * [GZIPOutputStream] that compresses with the best compression level (9)
 * instead of the default one, trading speed for a smaller output.
 */
internal class GZIPWithBestCompressionOutputStream(out: OutputStream) : GZIPOutputStream(out) {
    init {
        // def is the Deflater the superclass constructor creates, so its level is raised before
        // any data is written.
        def?.setLevel(Deflater.BEST_COMPRESSION)
    }
}
