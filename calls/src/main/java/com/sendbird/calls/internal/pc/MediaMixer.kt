/*
 * Writes the output of several MediaEncoders into one MP4 file with MediaMuxer. The constructor
 * opens the file and registers itself as listener on each encoder. Each encoder's first format
 * change adds a track, and the muxer starts once every encoder has a track. After that, encoded
 * samples are written with timestamps rebased per track. Errors from adding tracks or starting are
 * passed to onError at most once, while write errors are only logged. release stops and frees the
 * muxer, and any callback that comes after it does nothing.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import androidx.annotation.RequiresApi
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * MediaMuxer is only available from API 18, which is JELLY_BEAN_MR2.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class MediaMixer(
    val filePath: String,
    mediaEncoders: List<MediaEncoder>,
    private val onError: (Exception) -> Unit
) : MediaEncoder.MediaEncoderListener {
    /**
     * Holds null after release, and every muxer call checks for null first.
     */
    private val mediaMuxerRef = AtomicReference<MediaMuxer?>(null)
    private val isMuxerStarted = AtomicBoolean(false)
    private var numberOfEncodes = 0
    /**
     * startClaimed allows at most one start attempt, even if start throws. isMuxerStarted turns
     * true only after start succeeds, so after a failed start all samples are dropped.
     */
    private val startClaimed = AtomicBoolean(false)
    private val errorReported = AtomicBoolean(false)
    private val trackInfos = ConcurrentHashMap<MediaEncoder.Type, TrackInfo>()

    val isStarted: Boolean
        get() = isMuxerStarted.get()

    /**
     * One entry per encoder type, holding the muxer track id and the first timestamp seen for that
     * track.
     */
    data class TrackInfo(var trackId: Int) {
        var startedAt: Long = 0L
        var isStartedAtSet: Boolean = false
    }

    init {
        try {
            // If the file cannot be opened, the constructor throws SendBirdException, and no
            // encoder gets this object as listener.
            mediaMuxerRef.set(MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4))
        } catch (e: IOException) {
            Logger.w("[$TAG] could not open the output file: $e")
            throw SendBirdException(e.message, SendBirdError.ERR_FAILED_TO_OPEN_FILE)
        }

        mediaEncoders.forEach { encoder ->
            encoder.setListener(this)
        }
        numberOfEncodes = mediaEncoders.size

        Logger.v("[$TAG] ${mediaEncoders.map { it.type }} filePath: $filePath")
    }

    internal fun release() {
        Logger.v("[$TAG] release()")

        // This uses the same lock as track setup and sample writes, so the muxer cannot be freed
        // partway through a write.
        synchronized(this) {
            mediaMuxerRef.getAndSet(null)?.let { mediaMuxer ->
                try {
                    // stop is skipped when start never succeeded, and each failure is logged so
                    // that release still runs.
                    if (isMuxerStarted.get()) {
                        mediaMuxer.stop()
                    }
                } catch (e: IllegalStateException) {
                    Logger.w("[$TAG] stop() failed: $e")
                }

                try {
                    mediaMuxer.release()
                } catch (e: IllegalStateException) {
                    Logger.w("[$TAG] release() failed: $e")
                }
            }
        }
    }

    override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {
        Logger.v("$TAG onFormatChanged(type: $type, mediaFormat: $mediaFormat)")

        // The error is returned out of the lock and reported afterwards, so onError runs without
        // holding this object's monitor.
        val error = synchronized(this) {
            addTrackAndStart(type, mediaFormat)
        }
        error?.let(::reportError)
    }

    private fun addTrackAndStart(type: MediaEncoder.Type, mediaFormat: MediaFormat): Exception? {
        // A repeated format change for a type that already has a track keeps the existing track.
        mediaMuxerRef.get()?.let { mediaMuxer ->
            if (trackInfos.containsKey(type).not()) {
                try {
                    val trackId = mediaMuxer.addTrack(mediaFormat)
                    trackInfos[type] = TrackInfo(trackId)
                } catch (e: Exception) {
                    return e
                }

                Logger.v("$TAG new track has been created. $type : ${trackInfos[type]}")
            }

            // For example, with audio and video encoders, the first format change gives a size of
            // 1, which is not 2, so nothing starts. The second change brings the size to 2, and
            // start is claimed.
            if (numberOfEncodes == trackInfos.size && startClaimed.compareAndSet(false, true)) {
                Logger.v("$TAG mediaMuxer started")
                try {
                    mediaMuxer.start()
                    isMuxerStarted.set(true)
                } catch (e: IllegalStateException) {
                    return e
                }
            }
        }
        return null
    }

    override fun onEncoded(
        type: MediaEncoder.Type,
        encodedBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        // Samples that arrive before the muxer starts are dropped, even for a track whose format
        // came first.
        if (isMuxerStarted.get().not()) return

        synchronized(this) {
            writeSample(type, encodedBuffer, bufferInfo)
        }
    }

    private fun writeSample(
        type: MediaEncoder.Type,
        encodedBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        mediaMuxerRef.get()?.let { mediaMuxer ->
            trackInfos[type]?.let { trackInfo ->
                // Rebase timestamps so that each track starts at zero
                if (trackInfo.isStartedAtSet.not()) {
                    // The first sample sets startedAt. For example, a first PTS of 5_000_000 is
                    // written as 0, and 5_033_000 as 33_000.
                    trackInfo.startedAt = bufferInfo.presentationTimeUs
                    trackInfo.isStartedAtSet = true
                }
                // This changes the caller's bufferInfo in place.
                bufferInfo.presentationTimeUs -= trackInfo.startedAt
                try {
                    mediaMuxer.writeSampleData(trackInfo.trackId, encodedBuffer, bufferInfo)
                } catch (e: IllegalArgumentException) {
                    Logger.w("[$TAG] writeSampleData($type) failed: $e")
                } catch (e: IllegalStateException) {
                    Logger.w("[$TAG] writeSampleData($type) failed: $e")
                }
            }
        }
    }

    private fun reportError(e: Exception) {
        Logger.w("[$TAG] $e")
        // Only the first error reaches onError; later ones are only logged.
        if (errorReported.compareAndSet(false, true)) {
            onError(e)
        }
    }

    companion object {
        private val TAG = MediaMixer::class.java.simpleName
    }
}
