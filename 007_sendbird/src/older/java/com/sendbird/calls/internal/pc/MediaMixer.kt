/*
 * Combines the output of several MediaEncoders into one MPEG-4 file through an Android MediaMuxer.
 * Construction opens the muxer and registers this object as the listener of every encoder. The
 * first format change for each encoder type adds a muxer track, and the muxer starts once the
 * track count equals the encoder count. Encoded samples are dropped until then; afterwards each
 * sample is rebased to its track's first timestamp and written. release() stops the muxer only if
 * it was started, then releases it.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.support.annotation.RequiresApi
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@RequiresApi(18)
class MediaMixer(val filePath: String, mediaEncoders: List<MediaEncoder>) : MediaEncoder.MediaEncoderListener {
    /**
     * Set from the encoder list size in init; onFormatChanged compares the track count against it
     * to decide when to start the muxer.
     */
    private var numberOfEncodes: Int = 0
    private var mediaMuxer: MediaMuxer?
    private val isMuxerStarted = AtomicBoolean(false)
    /**
     * Keyed by encoder type, so there is at most one track per type.
     */
    private val trackInfos: MutableMap<MediaEncoder.Type, TrackInfo> = ConcurrentHashMap()

    internal fun release() {
        Logger.v("[$TAG] release()")
        try {
            if (isMuxerStarted.get()) {
                // MediaMuxer.stop() throws IllegalStateException on a muxer that was never
                // started, hence the guard.
                mediaMuxer?.stop()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            mediaMuxer?.release()
        }
    }

    /**
     * Synchronized so concurrent format callbacks cannot add the same track twice or start the
     * muxer twice.
     */
    @Synchronized
    override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {
        Logger.v("$TAG onFormatChanged(type: $type, mediaFormat: $mediaFormat)")
        val mediaMuxer = this.mediaMuxer ?: return
        if (!trackInfos.containsKey(type)) {
            try {
                val trackId = mediaMuxer.addTrack(mediaFormat)
                trackInfos[type] = TrackInfo(trackId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.v("$TAG new track has been created. $type : ${trackInfos[type]}")
        }
        // The muxer starts once every encoder has reported its track format
        if (numberOfEncodes == trackInfos.size && !isMuxerStarted.get()) {
            Logger.v("$TAG mediaMuxer started")
            mediaMuxer.start()
            isMuxerStarted.set(true)
        }
    }

    override fun onEncoded(
        type: MediaEncoder.Type,
        encodedBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        if (!isMuxerStarted.get()) return
        val mediaMuxer = this.mediaMuxer ?: return
        val trackInfo = trackInfos[type] ?: return
        // Each track's first timestamp becomes its origin, even when it is 0.
        if (!trackInfo.isStartedAtSet) {
            trackInfo.startedAt = bufferInfo.presentationTimeUs
            trackInfo.isStartedAtSet = true
        }
        // For example, a track whose first sample is at 5,000,000 µs writes that sample at 0 and a
        // later one at 5,033,000 µs as 33,000; the caller's BufferInfo is modified in place.
        bufferInfo.presentationTimeUs -= trackInfo.startedAt
        try {
            mediaMuxer.writeSampleData(trackInfo.trackId, encodedBuffer, bufferInfo)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    data class TrackInfo(
        var trackId: Int
    ) {
        var startedAt: Long = 0L
        var isStartedAtSet: Boolean = false
    }

    companion object {
        private val TAG = MediaMixer::class.java.simpleName
    }

    init {
        try {
            mediaMuxer = MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: IOException) {
            e.printStackTrace()
            // Turns the muxer's IOException into the SDK's exception type, so construction fails
            // rather than leaving a null muxer.
            throw SendBirdException(e.message, 1800613)
        }
        for (encoder in mediaEncoders) {
            encoder.setListener(this)
        }
        numberOfEncodes = mediaEncoders.size
        Logger.v("[$TAG] ${mediaEncoders.map { it.type }} filePath: $filePath")
    }
}
